/*
 * Outreach update body in which every field is nullable and defaults to null, so a caller can
 * build it with only the fields it fills in, while SerializedName maps each multi-word field to
 * its snake_case JSON key.
 */
package lt.fenritro.quick.api

import com.google.gson.annotations.SerializedName

/**
 * The send window bounds and the follow-up and client update times are carried as plain strings
 * and are not parsed here.
 */
data class OutreachRequest(
    @SerializedName("sms_body") val smsBody: String? = null,
    @SerializedName("email_body") val emailBody: String? = null,
    @SerializedName("outreach_channel") val outreachChannel: String? = null,
    @SerializedName("selected_for_auto") val selectedForAuto: Boolean? = null,
    @SerializedName("contact_name") val contactName: String? = null,
    @SerializedName("working_hours") val workingHours: String? = null,
    @SerializedName("send_window_from") val sendWindowFrom: String? = null,
    @SerializedName("send_window_to") val sendWindowTo: String? = null,
    val notes: String? = null,
    val status: String? = null,
    @SerializedName("next_follow_up_at") val nextFollowUpAt: String? = null,
    @SerializedName("client_updated_at") val clientUpdatedAt: String? = null,
)
