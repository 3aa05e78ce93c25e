/*
 * Signs a user in, or asks the server to send a password reset, through the shared API service. On
 * login it stores the returned token and user details in the app session. `onCreate` skips the
 * form when a session already exists. Both network actions run in `lifecycleScope` and disable the
 * buttons through `setLoading` while pending. Any exception is turned into readable text by
 * `apiErrorMessage`. `openMain` queues a full sync and schedules periodic sync before switching to
 * the main screen.
 */
package lt.fenritro.quick

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonParser
import kotlinx.coroutines.launch
import lt.fenritro.quick.api.ApiClient
import lt.fenritro.quick.api.ForgotPasswordRequest
import lt.fenritro.quick.api.LoginRequest
import lt.fenritro.quick.databinding.ActivityLoginBinding
import retrofit2.HttpException

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    private val session by lazy { (application as QuickApp).session }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Returns before inflating, so `binding` stays uninitialised on this path. Nothing here
        // touches it afterwards.
        if (session.isLoggedIn) {
            openMain()
            return
        }

        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.loginButton.setOnClickListener { login() }
        binding.forgotPasswordButton.setOnClickListener { forgotPassword() }
    }

    private fun login() {
        // The email is trimmed but the password is not, so leading or trailing spaces count as
        // part of the password.
        val email = binding.emailInput.text?.toString()?.trim().orEmpty()
        val password = binding.passwordInput.text?.toString().orEmpty()

        if (email.isBlank() || password.isBlank()) {
            Toast.makeText(this, "Įveskite el. paštą ir slaptažodį", Toast.LENGTH_SHORT).show()
            return
        }

        setLoading(true)
        lifecycleScope.launch {
            try {
                val response = ApiClient.service.login(
                    LoginRequest(email = email, password = password, deviceName = "Android ${Build.MODEL}")
                )
                // The token is used only when `success` is true. A successful response with a null
                // or blank token is still treated as a failed login.
                val token = if (response.success) response.token else null
                if (!token.isNullOrBlank()) {
                    session.token = token
                    session.userName = response.user?.name
                    session.userEmail = response.user?.email
                    openMain()
                } else {
                    Toast.makeText(this@LoginActivity, "Prisijungimas nepavyko", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this@LoginActivity, apiErrorMessage(e), Toast.LENGTH_LONG).show()
            } finally {
                // Runs in every outcome, so the buttons are re-enabled after success, a rejected
                // login, or an exception.
                setLoading(false)
            }
        }
    }

    /** Slaptažodžio atkūrimo užklausa – serveris išsiunčia laišką su atkūrimo nuoroda/kodu. */
    private fun forgotPassword() {
        val email = binding.emailInput.text?.toString()?.trim().orEmpty()
        if (email.isBlank()) {
            Toast.makeText(this, "Įveskite el. paštą lauke viršuje", Toast.LENGTH_SHORT).show()
            return
        }
        setLoading(true)
        lifecycleScope.launch {
            try {
                val response = ApiClient.service.forgotPassword(ForgotPasswordRequest(email))
                // Shows the server's message when present, otherwise a default instruction text.
                AlertDialog.Builder(this@LoginActivity)
                    .setTitle("Slaptažodžio atkūrimas")
                    .setMessage(
                        response.message
                            ?: "Patikrinkite el. paštą — gausite atkūrimo kodą. Atidarykite nuorodą telefone arba įveskite kodą programėlėje.",
                    )
                    .setPositiveButton("Gerai", null)
                    .show()
            } catch (e: Exception) {
                Toast.makeText(this@LoginActivity, apiErrorMessage(e), Toast.LENGTH_LONG).show()
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * Iš serverio klaidos atsako išgauna suprantamą pranešimą (pvz., "neteisingas slaptažodis").
     * Serveris grąžina JSON: {"message": "..."} arba {"errors": {"field": ["..."]}}.
     */
    private fun apiErrorMessage(e: Exception): String {
        if (e is HttpException) {
            // Reads the error body once as a string. It may be null when the response has no body.
            val raw = e.response()?.errorBody()?.string()
            try {
                // An empty or non-object body throws here. The catch below swallows it, and the
                // message then falls back to the status code.
                val obj = JsonParser().parse(raw.orEmpty()).asJsonObject
                val errors = obj.getAsJsonObject("errors")
                // Takes only the first field's first message. For example,
                // {"errors":{"email":["Bad"]}} yields "Bad".
                val firstError = errors?.entrySet()?.firstOrNull()?.value
                if (firstError != null && firstError.isJsonArray && firstError.asJsonArray.size() > 0) {
                    return firstError.asJsonArray[0].asString
                }
                // The top-level message is used only when `errors` is missing or gives no usable
                // first entry.
                if (obj.has("message") && !obj.get("message").isJsonNull) {
                    return obj.get("message").asString
                }
            } catch (_: Exception) {
            }
            // Both 401 and 422 map to the wrong-credentials text. For example, 500 yields
            // "Serverio klaida (500)".
            return when (e.code()) {
                401, 422 -> "Neteisingas el. paštas arba slaptažodis"
                else -> "Serverio klaida (${e.code()})"
            }
        }
        // Non-HTTP exceptions use their own message, or a generic text when they have none.
        return e.message ?: "Nepavyko prisijungti"
    }

    private fun setLoading(loading: Boolean) {
        binding.loginButton.isEnabled = !loading
        binding.forgotPasswordButton.isEnabled = !loading
        binding.loginProgress.visibility = if (loading) View.VISIBLE else View.GONE
    }

    /**
     * Requests a forced full sync and periodic sync before opening the main screen. It is reached
     * both on startup with a saved session and after a fresh login.
     */
    private fun openMain() {
        (application as QuickApp).repo.enqueueSync(forceFull = true)
        (application as QuickApp).repo.schedulePeriodicSync()
        startActivity(Intent(this, MainNavActivity::class.java))
        // Finishes so that Back from the main screen does not return to the login form.
        finish()
    }
}
