/*
 * Login reply: a success flag, with token and user both nullable.
 */
package lt.fenritro.quick.api

data class LoginResponse(
    val success: Boolean,
    val token: String?,
    val user: UserDto?,
)
