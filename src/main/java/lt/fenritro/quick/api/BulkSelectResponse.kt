/*
 * Reply to a bulk select, with the updated count and a selected_total read by Gson.
 */
package lt.fenritro.quick.api

import com.google.gson.annotations.SerializedName

data class BulkSelectResponse(
    val success: Boolean,
    val updated: Int = 0,
    @SerializedName("selected_total") val selectedTotal: Int = 0,
)
