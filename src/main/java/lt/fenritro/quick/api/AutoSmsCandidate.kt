/*
 * A lead offered for automatic SMS; every field except id may be null, and snake_case JSON keys
 * map through SerializedName.
 */
package lt.fenritro.quick.api

import com.google.gson.annotations.SerializedName

data class AutoSmsCandidate(
    val id: Int,
    @SerializedName("business_name") val businessName: String? = null,
    val phone: String? = null,
    @SerializedName("sms_body") val smsBody: String? = null,
    val city: String? = null,
    val category: String? = null,
)
