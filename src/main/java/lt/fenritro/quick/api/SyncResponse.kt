/*
 * One page of synced leads with its metadata; both parts nullable.
 */
package lt.fenritro.quick.api

data class SyncResponse(
    val data: List<LeadDto>?,
    val meta: SyncMeta?
)
