/*
 * A message template for a channel; subject is optional, updated_at maps to updatedAt.
 */
package lt.fenritro.quick.api

import com.google.gson.annotations.SerializedName

data class TemplateDto(
    val id: Int,
    val channel: String,
    val title: String,
    val subject: String? = null,
    val body: String,
    @SerializedName("updated_at") val updatedAt: String? = null
)
