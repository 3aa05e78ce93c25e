/*
 * Result of an action sync: success flag and count of synced actions.
 */
package lt.fenritro.quick.api

data class SyncActionsResponse(val success: Boolean = true, val synced: Int = 0)
