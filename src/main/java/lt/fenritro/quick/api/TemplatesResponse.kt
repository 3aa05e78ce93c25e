package lt.fenritro.quick.api

/**
 * templates is null when the key is absent, so callers must treat null as empty.
 */
data class TemplatesResponse(val templates: List<TemplateDto>? = null)
