/*
 * Request body naming one lead, which is sent under the JSON key lead_id.
 */
package lt.fenritro.quick.api

import com.google.gson.annotations.SerializedName

data class GenerateSmsRequest(@SerializedName("lead_id") val leadId: Int)
