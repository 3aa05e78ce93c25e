/*
 * Reports SMS delivery status for a lead; lead_id and sent_at use snake_case JSON names.
 */
package lt.fenritro.quick.api

import com.google.gson.annotations.SerializedName

data class SmsDeliveryRequest(
    @SerializedName("lead_id") val leadId: Int,
    val phone: String? = null,
    val status: String,
    val body: String? = null,
    @SerializedName("sent_at") val sentAt: String? = null
)
