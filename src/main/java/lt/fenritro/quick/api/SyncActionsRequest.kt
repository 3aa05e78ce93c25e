/*
 * Request body carrying a batch of lead actions under actions.
 */
package lt.fenritro.quick.api

data class SyncActionsRequest(val actions: List<SyncActionItem>)
