/*
 * Request body that sets the selected flag on items picked by ids, city, category or all.
 */
package lt.fenritro.quick.api

import com.google.gson.annotations.SerializedName

data class BulkSelectRequest(
    val ids: List<Int>? = null,
    val selected: Boolean,
    val city: String? = null,
    val category: String? = null,
    val all: Boolean? = null,
    @SerializedName("clear_others") val clearOthers: Boolean? = null,
)
