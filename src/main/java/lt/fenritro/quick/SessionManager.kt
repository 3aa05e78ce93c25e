package lt.fenritro.quick

import android.content.Context

/**
 * The signed-in session (bearer token, user name and email) kept in SharedPreferences. Callers
 * use both the property and the getter-style forms, so both exist; the properties' JVM getters
 * are renamed to keep the two apart.
 */
class SessionManager(context: Context) {
    private val prefs = context.getSharedPreferences("quick_session", Context.MODE_PRIVATE)

    var token: String?
        @JvmName("tokenValue") get() = prefs.getString("token", null)
        set(value) = prefs.edit().putString("token", value).apply()

    var userName: String?
        @JvmName("userNameValue") get() = prefs.getString("user_name", null)
        set(value) = prefs.edit().putString("user_name", value).apply()

    var userEmail: String?
        @JvmName("userEmailValue") get() = prefs.getString("user_email", null)
        set(value) = prefs.edit().putString("user_email", value).apply()

    /** A session counts only with a non-blank token. */
    val isLoggedIn: Boolean
        @JvmName("loggedIn") get() = !token.isNullOrBlank()

    fun isLoggedIn(): Boolean = isLoggedIn

    fun getToken(): String? = token

    fun getUserName(): String? = userName

    fun getUserEmail(): String? = userEmail

    fun clear() = prefs.edit().clear().apply()
}
