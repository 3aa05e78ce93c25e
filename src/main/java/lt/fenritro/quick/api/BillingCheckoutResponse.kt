/*
 * Result of billingCheckout; every field has a default, so an absent success reads false and the
 * others read null.
 */
package lt.fenritro.quick.api

import com.google.gson.annotations.SerializedName

data class BillingCheckoutResponse(
    val success: Boolean = false,
    @SerializedName("redirect_url") val redirectUrl: String? = null,
    val error: String? = null,
    @SerializedName("beta_free") val betaFree: Boolean? = null,
)
