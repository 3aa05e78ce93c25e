/*
 * Summary reply: city, category and source lists stay null when absent, while the total and the
 * phone, email and auto SMS counts default to zero.
 */
package lt.fenritro.quick.api

import com.google.gson.annotations.SerializedName

data class MetaResponse(
    val cities: List<String>? = null,
    val categories: List<String>? = null,
    val sources: List<String>? = null,
    val total: Int = 0,
    @SerializedName("with_phone") val withPhone: Int = 0,
    @SerializedName("with_email") val withEmail: Int = 0,
    @SerializedName("auto_sms_ready") val autoSmsReady: Int = 0,
)
