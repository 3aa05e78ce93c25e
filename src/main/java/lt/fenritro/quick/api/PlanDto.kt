/*
 * Plan with required key and name, price as cents and euro text, and interval in days.
 */
package lt.fenritro.quick.api

import com.google.gson.annotations.SerializedName

data class PlanDto(
    val key: String,
    val name: String,
    @SerializedName("price_cents") val priceCents: Int = 0,
    @SerializedName("price_eur") val priceEur: String = "0.00",
    @SerializedName("interval_days") val intervalDays: Int = 0,
)
