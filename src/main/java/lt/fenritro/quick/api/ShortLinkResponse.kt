/*
 * Short-link reply; JSON short_url maps to shortUrl, missing fields keep defaults.
 */
package lt.fenritro.quick.api

import com.google.gson.annotations.SerializedName

data class ShortLinkResponse(
    val success: Boolean = true,
    @SerializedName("short_url") val shortUrl: String? = null,
    val code: String? = null
)
