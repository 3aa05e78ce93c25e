package lt.fenritro.quick.api

/** Response wrapping a lead: {"lead": {...}} */
data class LeadWrap(val success: Boolean = true, val lead: LeadDto? = null, val at: String? = null)
