/*
 * Lead and SMS counters; each defaults to 0 when its snake_case JSON key is missing.
 */
package lt.fenritro.quick.api

import com.google.gson.annotations.SerializedName

data class StatsResponse(
    @SerializedName("leads_total") val leadsTotal: Int = 0,
    @SerializedName("leads_hot") val leadsHot: Int = 0,
    @SerializedName("with_phone") val withPhone: Int = 0,
    @SerializedName("sms_queued") val smsQueued: Int = 0
)
