/*
 * Response listing follow-up LeadDto items under the follow_ups key, plus a total.
 */
package lt.fenritro.quick.api

import com.google.gson.annotations.SerializedName

data class FollowUpsResponse(
    @SerializedName("follow_ups") val followUps: List<LeadDto>? = null,
    val total: Int = 0,
)
