/*
 * Body for billingCheckout, serialized by Gson as a single plan field.
 */
package lt.fenritro.quick.api

data class BillingCheckoutRequest(val plan: String)
