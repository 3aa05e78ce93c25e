/*
 * Password change body, which Gson sends with current_password and password_confirmation as
 * snake_case keys.
 */
package lt.fenritro.quick.api

import com.google.gson.annotations.SerializedName

data class ChangePasswordRequest(
    @SerializedName("current_password") val currentPassword: String,
    val password: String,
    @SerializedName("password_confirmation") val passwordConfirmation: String,
)
