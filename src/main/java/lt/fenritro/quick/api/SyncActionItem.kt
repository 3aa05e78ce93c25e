/*
 * One lead action for a sync request; Gson maps snake_case keys.
 */
package lt.fenritro.quick.api

import com.google.gson.annotations.SerializedName

data class SyncActionItem(
    @SerializedName("lead_id") val leadId: Int,
    @SerializedName("action_type") val actionType: String,
    val timestamp: String? = null
)
