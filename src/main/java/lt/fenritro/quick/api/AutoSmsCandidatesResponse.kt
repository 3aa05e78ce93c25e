/*
 * Every field has a default, so a missing total reads 0 and a missing interval_seconds reads 30.
 */
package lt.fenritro.quick.api

import com.google.gson.annotations.SerializedName

data class AutoSmsCandidatesResponse(
    val candidates: List<AutoSmsCandidate>? = null,
    val total: Int = 0,
    @SerializedName("interval_seconds") val intervalSeconds: Int = 30,
)
