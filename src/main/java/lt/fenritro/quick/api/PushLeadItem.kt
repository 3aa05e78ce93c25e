/*
 * Fields sent for one lead in a push request, serialized by Gson under the snake_case keys set by
 * SerializedName.
 */
package lt.fenritro.quick.api

import com.google.gson.annotations.SerializedName

/**
 * Only id is required; the rest default to null, which Gson by default leaves out of the JSON.
 */
data class PushLeadItem(
    val id: Int,
    @SerializedName("client_updated_at") val clientUpdatedAt: String? = null,
    val notes: String? = null,
    val status: String? = null,
    @SerializedName("sms_body") val smsBody: String? = null,
    @SerializedName("email_body") val emailBody: String? = null,
    @SerializedName("outreach_channel") val outreachChannel: String? = null,
    @SerializedName("selected_for_auto") val selectedForAuto: Boolean? = null,
    @SerializedName("next_follow_up_at") val nextFollowUpAt: String? = null,
    @SerializedName("contact_name") val contactName: String? = null,
    @SerializedName("working_hours") val workingHours: String? = null,
)
