/*
 * Request body that carries only the email for a forgotten password.
 */
package lt.fenritro.quick.api

data class ForgotPasswordRequest(val email: String)
