/*
 * Turns a lead received from the API into the stored entity and reads its pain points back from
 * the JSON text kept on that entity. Gson writes the list in fromDto and org.json parses it in
 * painPoints, so both sides rely on a plain JSON array of strings.
 */
package lt.fenritro.quick.data.repo

import com.google.gson.Gson
import lt.fenritro.quick.api.LeadDto
import lt.fenritro.quick.data.entity.LeadEntity
import org.json.JSONArray

object LeadMapper {
    /**
     * One Gson instance is reused for every mapping call.
     */
    private val gson = Gson()

    /**
     * A null business name becomes an empty string. hasPhone is true when the server flag is set
     * or the phone is non-blank, so false with a non-blank phone gives true; hasEmail works the
     * same way. A null painPoints list is stored as "[]", and dirty always starts false.
     */
    fun fromDto(d: LeadDto): LeadEntity = LeadEntity(
        id = d.id,
        businessName = d.businessName ?: "",
        contactName = d.contactName,
        category = d.category,
        city = d.city,
        address = d.address,
        phone = d.phone,
        email = d.email,
        website = d.website,
        priority = d.priority,
        status = d.status,
        source = d.source,
        sourceDetail = d.sourceDetail,
        hasPhone = d.hasPhone || !d.phone.isNullOrBlank(),
        hasEmail = d.hasEmail || !d.email.isNullOrBlank(),
        hasBookingSystem = d.hasBookingSystem,
        bookingSystemDetected = d.bookingSystemDetected,
        workingHours = d.workingHours,
        smsBody = d.smsBody,
        emailBody = d.emailBody,
        outreachChannel = d.outreachChannel,
        autoSms = d.autoSms,
        autoEmail = d.autoEmail,
        outreachSkip = d.outreachSkip,
        selectedForAuto = d.selectedForAuto,
        painPointsJson = gson.toJson(d.painPoints ?: emptyList<String>()),
        notes = d.notes,
        socialFacebook = d.socialFacebook,
        socialInstagram = d.socialInstagram,
        socialLinkedin = d.socialLinkedin,
        googleMapsUrl = d.googleMapsUrl,
        lastCallAt = d.lastCallAt,
        lastSmsActionAt = d.lastSmsActionAt,
        lastEmailActionAt = d.lastEmailActionAt,
        contactedAt = d.contactedAt,
        updatedAt = d.updatedAt,
        dirty = false,
        optedOutAt = d.optedOutAt,
        convertedAt = d.convertedAt,
        nextFollowUpAt = d.nextFollowUpAt,
        clientUpdatedAt = d.clientUpdatedAt,
    )

    fun painPoints(lead: LeadEntity): List<String> = try {
        val arr = JSONArray(lead.painPointsJson)
        (0 until arr.length()).map { arr.getString(it) }
    } catch (e: Exception) {
        // Malformed JSON gives an empty list instead of an exception.
        emptyList()
    }
}
