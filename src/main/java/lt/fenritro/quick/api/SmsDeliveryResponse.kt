/*
 * Reply to a delivery report; message_id stays null when absent.
 */
package lt.fenritro.quick.api

import com.google.gson.annotations.SerializedName

data class SmsDeliveryResponse(
    val success: Boolean = true,
    @SerializedName("message_id") val messageId: Int? = null
)
