/*
 * Paging and sync metadata for a lead sync: current and last page, total, page size, server sync
 * time and deleted ids.
 */
package lt.fenritro.quick.api

import com.google.gson.annotations.SerializedName

data class SyncMeta(
    @SerializedName("current_page") val currentPage: Int = 1,
    @SerializedName("last_page") val lastPage: Int = 1,
    val total: Int = 0,
    @SerializedName("per_page") val perPage: Int = 200,
    @SerializedName("synced_at") val syncedAt: String? = null,
    @SerializedName("deleted_ids") val deletedIds: List<Int>? = null
)
