package lt.fenritro.quick.api

/**
 * The signed-in user as login and mobile/user return it; either field may be absent.
 */
data class UserDto(
    val name: String? = null,
    val email: String? = null,
)
