/*
 * Password reset body pairing email and token with password and password_confirmation values.
 */
package lt.fenritro.quick.api

import com.google.gson.annotations.SerializedName

data class ResetPasswordRequest(
    val email: String,
    val token: String,
    val password: String,
    @SerializedName("password_confirmation") val passwordConfirmation: String,
)
