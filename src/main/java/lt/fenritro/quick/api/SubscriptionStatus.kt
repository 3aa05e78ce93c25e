/*
 * Describes plan, expiry, active, billing and beta flags and offered plans.
 */
package lt.fenritro.quick.api

import com.google.gson.annotations.SerializedName

/**
 * All parameters have defaults, so an empty JSON reply yields plan "free" and no plans.
 */
data class SubscriptionStatus(
    val success: Boolean = true,
    val plan: String = "free",
    @SerializedName("plan_name") val planName: String = "Nemokama",
    @SerializedName("expires_at") val expiresAt: String? = null,
    @SerializedName("is_active") val isActive: Boolean = true,
    @SerializedName("billing_enabled") val billingEnabled: Boolean = false,
    @SerializedName("beta_free") val betaFree: Boolean = true,
    @SerializedName("available_plans") val availablePlans: List<PlanDto> = emptyList()
)
