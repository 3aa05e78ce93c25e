/*
 * Lead and message counters deserialized by Gson from snake_case keys.
 */
package lt.fenritro.quick.api

import com.google.gson.annotations.SerializedName

/**
 * All parameters have defaults, so Gson can use the generated no-argument constructor and any
 * missing count stays 0.
 */
data class RoiResponse(
    @SerializedName("leads_total") val leadsTotal: Int = 0,
    @SerializedName("leads_contacted") val leadsContacted: Int = 0,
    @SerializedName("leads_interested") val leadsInterested: Int = 0,
    @SerializedName("leads_converted") val leadsConverted: Int = 0,
    @SerializedName("leads_opt_out") val leadsOptOut: Int = 0,
    @SerializedName("sms_sent") val smsSent: Int = 0,
    @SerializedName("sms_delivered") val smsDelivered: Int = 0,
    @SerializedName("shortlink_clicks") val shortlinkClicks: Int = 0,
)
