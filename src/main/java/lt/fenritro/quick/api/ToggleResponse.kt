package lt.fenritro.quick.api

/**
 * Reply to a task toggle: message on success, error otherwise.
 */
data class ToggleResponse(
    val success: Boolean = false,
    val message: String? = null,
    val error: String? = null,
)
