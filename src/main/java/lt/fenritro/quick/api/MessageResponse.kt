/*
 * Success flag with an optional message and reset URL read from web_reset_url.
 */
package lt.fenritro.quick.api

import com.google.gson.annotations.SerializedName

data class MessageResponse(
    val success: Boolean = false,
    val message: String? = null,
    @SerializedName("web_reset_url") val webResetUrl: String? = null,
)
