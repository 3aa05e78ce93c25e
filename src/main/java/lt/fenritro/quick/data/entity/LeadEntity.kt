package lt.fenritro.quick.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Lead record with optional contact, outreach and timestamp fields.
 * [painPointsJson] holds a JSON array of pain points.
 */
@Entity(tableName = "leads")
data class LeadEntity(
    @PrimaryKey val id: Int,
    @ColumnInfo(name = "companyName") val businessName: String = "",
    val contactName: String? = null,
    val category: String? = null,
    val city: String? = null,
    val address: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val website: String? = null,
    val priority: String? = null,
    val status: String? = null,
    val source: String? = null,
    val sourceDetail: String? = null,
    val hasPhone: Boolean = false,
    val hasEmail: Boolean = false,
    @ColumnInfo(name = "aiHasBooking") val hasBookingSystem: Boolean = false,
    val bookingSystemDetected: String? = null,
    val workingHours: String? = null,
    val smsBody: String? = null,
    val emailBody: String? = null,
    val outreachChannel: String? = null,
    val autoSms: Boolean = false,
    val autoEmail: Boolean = false,
    val outreachSkip: Boolean = false,
    @ColumnInfo(name = "selected") val selectedForAuto: Boolean = false,
    val painPointsJson: String = "[]",
    val notes: String? = null,
    val socialFacebook: String? = null,
    val socialInstagram: String? = null,
    val socialLinkedin: String? = null,
    val googleMapsUrl: String? = null,
    val lastCallAt: String? = null,
    val lastSmsActionAt: String? = null,
    val lastEmailActionAt: String? = null,
    @ColumnInfo(name = "lastContactedAt") val contactedAt: String? = null,
    val updatedAt: String? = null,
    val shortUrl: String? = null,
    @ColumnInfo(name = "isDirty") val dirty: Boolean = false,
    val optedOutAt: String? = null,
    val convertedAt: String? = null,
    val nextFollowUpAt: String? = null,
    val clientUpdatedAt: String? = null,
    // Columns the DAO's queries filter and sort on; the server sends none, so rows keep these defaults.
    val aiScore: Int = 0,
    @ColumnInfo(name = "submission_status") val submissionStatus: String = "",
)
