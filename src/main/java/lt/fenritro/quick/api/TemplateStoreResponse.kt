package lt.fenritro.quick.api

/**
 * The stored template with the id the server gave it; null when nothing was stored.
 */
data class TemplateStoreResponse(val success: Boolean = true, val template: TemplateDto? = null)
