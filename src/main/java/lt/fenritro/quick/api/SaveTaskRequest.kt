/*
 * Carries task text plus optional project, priority, date and time.
 */
package lt.fenritro.quick.api

data class SaveTaskRequest(
    val tekstas: String,
    val projektas: String? = "Bendra",
    val prioritetas: String? = "Įprasta",
    val data: String? = null,
    val laikas: String?  = null
)
