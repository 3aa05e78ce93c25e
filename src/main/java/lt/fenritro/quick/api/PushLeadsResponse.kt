/*
 * Push result: returned leads split into accepted and conflicts lists.
 */
package lt.fenritro.quick.api

data class PushLeadsResponse(
    val success: Boolean = true,
    val accepted: List<LeadDto>? = null,
    val conflicts: List<LeadDto>? = null,
)
