/*
 * Response with nullable body text and a short URL read from short_url.
 */
package lt.fenritro.quick.api

import com.google.gson.annotations.SerializedName

data class GenerateSmsResponse(
    val success: Boolean = true,
    val body: String? = null,
    @SerializedName("short_url") val shortUrl: String? = null,
)
