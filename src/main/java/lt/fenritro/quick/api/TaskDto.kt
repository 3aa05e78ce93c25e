/*
 * A task from the API: title, status, optional date and label, done flag.
 */
package lt.fenritro.quick.api

import com.google.gson.annotations.SerializedName

data class TaskDto(
    val id: Int,
    val title: String,
    val status: String,
    val date: String?,
    @SerializedName("date_label") val dateLabel: String?,
    val done: Boolean
)
