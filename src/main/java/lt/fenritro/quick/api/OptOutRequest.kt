/*
 * Opt-out body with one optional reason, null when not given.
 */
package lt.fenritro.quick.api

data class OptOutRequest(val reason: String? = null)
