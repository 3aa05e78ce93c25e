/*
 * Task-save result: success flag, optional message, error and returned task.
 */
package lt.fenritro.quick.api

data class SaveTaskResponse(
    val success: Boolean,
    val message: String?,
    val error: String?,
    val task: TaskDto?
)
