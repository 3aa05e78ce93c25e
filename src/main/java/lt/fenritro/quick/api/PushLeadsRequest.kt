/*
 * Wraps the PushLeadItem list sent as the JSON leads array.
 */
package lt.fenritro.quick.api

data class PushLeadsRequest(
    val leads: List<PushLeadItem>,
)
