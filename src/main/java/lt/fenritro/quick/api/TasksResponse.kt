/*
 * API reply holding a nullable list of tasks, null when absent.
 */
package lt.fenritro.quick.api

data class TasksResponse(val tasks: List<TaskDto>?)
