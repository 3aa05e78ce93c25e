/*
 * Body for storing a template; id and subject may be omitted.
 */
package lt.fenritro.quick.api

data class TemplateStoreRequest(
    val channel: String,
    val title: String,
    val subject: String? = null,
    val body: String,
    val id: Int? = null
)
