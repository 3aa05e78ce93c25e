/*
 * Drives the login screen under Robolectric against the shared stub. Each test fills the email and
 * password fields, presses a button and then reads toasts, dialogs, the next started activity or
 * the stub's recorded state. A good sign-in must store the token, name and email in the session,
 * leave one unique sync work and hand over to MainNavActivity, and a LoginActivity created
 * afterwards must forward at once. Blank fields are refused on the spot. Server failures become a
 * toast chosen by a fixed order: first field error, then message, then a status text.
 */
package lt.fenritro.quick.appcompat

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.work.WorkManager
import lt.fenritro.quick.AppTestBase
import lt.fenritro.quick.LoginActivity
import lt.fenritro.quick.MainNavActivity
import lt.fenritro.quick.R
import lt.fenritro.quick.data.repo.CrmRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class LoginActivityTest : AppTestBase() {
    /**
     * setup() takes the activity through create, start and resume, so its views exist before any
     * field is filled.
     */
    private fun open() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /**
     * Both fields are overwritten on every press, so text from an earlier call never carries into
     * the next one.
     */
    private fun LoginActivity.press(button: Int, email: String, password: String = "") {
        view<EditText>(R.id.emailInput).setText(email)
        view<EditText>(R.id.passwordInput).setText(password)
        click(button)
    }

    /** Presses [button] and waits for the toast the server's answer brings. */
    private fun LoginActivity.toastAfter(button: Int, email: String, password: String = ""): String? {
        // Counting toasts instead of comparing the latest text lets two identical messages in a
        // row still count as a new answer, as with the two generic credential errors below.
        val shown = ShadowToast.shownToastCount()
        press(button, email, password)
        waitFor("a toast") { ShadowToast.shownToastCount() > shown }
        // Each answer must leave the login button enabled again, because later presses in the same
        // test rely on it.
        assertTrue(view<View>(R.id.loginButton).isEnabled)
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun signInKeepsSessionAndOpensMainWindow() {
        // Started before the activity opens, since the last assertion counts the unique sync work
        // that sign-in leaves behind.
        startWorkManager()
        val login = open()
        // The spaces around the email check trimming: the stub must map the new token to the bare
        // EMAIL.
        login.press(R.id.loginButton, " $EMAIL ", PASSWORD)
        waitFor("sign-in") { login.isFinishing }
        assertEquals(MainNavActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        // Like every other access to stub in these tests, the read happens under its lock.
        assertEquals(EMAIL, synchronized(stub) { stub.tokens[app.session.getToken()] })
        assertEquals("Tomas Testuotojas" to EMAIL, app.session.userName to app.session.userEmail)
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork(CrmRepository.SYNC_WORK_NAME).get().size)

        // Only create() runs here: with a session already stored, the activity must finish and
        // start MainNavActivity inside onCreate.
        val again = Robolectric.buildActivity(LoginActivity::class.java).create().get()
        assertTrue(again.isFinishing)
        assertEquals(MainNavActivity::class.java.name, shadowOf(again).nextStartedActivity.component?.className)
    }

    @Test
    fun forgotPasswordShowsServerMessage() {
        val login = open()
        login.press(R.id.forgotPasswordButton, EMAIL)
        // The reset answer comes as a dialog, not a toast, and its body sits in the standard
        // android.R.id.message view.
        waitFor("the dialog") { ShadowDialog.getLatestDialog() != null }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!
        assertEquals("Slaptažodžio atkūrimo nuoroda išsiųsta į $EMAIL", message.text.toString())
        assertTrue(synchronized(stub) { EMAIL in stub.resetTokens })
    }

    @Test
    fun blankFieldsAreRefusedWithoutRequest() {
        val login = open()
        // Each case sets both fields, presses and reads the latest toast right away without
        // waiting, so the refusal must happen synchronously and leave the button enabled. A
        // password of a single space counts as blank, just like a blank email.
        val toasts = listOf(
            Triple(R.id.loginButton, EMAIL, " "),
            Triple(R.id.loginButton, " ", PASSWORD),
            Triple(R.id.forgotPasswordButton, " ", PASSWORD),
        ).map { (button, email, password) ->
            login.press(button, email, password)
            assertTrue(login.view<View>(R.id.loginButton).isEnabled)
            ShadowToast.getTextOfLatestToast()
        }
        assertEquals(
            listOf("Įveskite el. paštą ir slaptažodį", "Įveskite el. paštą ir slaptažodį", "Įveskite el. paštą lauke viršuje"),
            toasts,
        )
    }

    @Test
    fun errorToastTakesFirstErrorThenMessageThenStatusText() {
        val login = open()
        // These two cases use the stub's normal answers for a wrong password and an unknown email.
        assertEquals("Neteisingi prisijungimo duomenys", login.toastAfter(R.id.loginButton, EMAIL, "blogas"))
        assertEquals("Paskyra su šiuo el. paštu nerasta", login.toastAfter(R.id.forgotPasswordButton, "nera@example.lt"))
        // Canned status and body pairs, used in order by the five presses below.
        val replies = listOf(
            422 to """{"message":"Bendra","errors":{"email":["Pirma"],"password":["Antra"]}}""",
            401 to """{"message":null}""",
            422 to "",
            503 to "<html></html>",
            200 to """{"success":false,"token":"x"}""",
        )
        // Each index returns the matching reply. A 422 carrying an errors map gives the first
        // field error, "Pirma", ahead of its message. A 401 with a null message and a 422 with an
        // empty body both fall back to the generic credential text. A 503 with HTML shows its
        // status code, and a 200 whose success is false shows the generic failure even though it
        // carries a token.
        inPlaceOfStandIn({ replies[it] }) {
            assertEquals("Pirma", login.toastAfter(R.id.loginButton, EMAIL, PASSWORD))
            assertEquals("Neteisingas el. paštas arba slaptažodis", login.toastAfter(R.id.loginButton, EMAIL, PASSWORD))
            assertEquals("Neteisingas el. paštas arba slaptažodis", login.toastAfter(R.id.forgotPasswordButton, EMAIL))
            assertEquals("Serverio klaida (503)", login.toastAfter(R.id.loginButton, EMAIL, PASSWORD))
            assertEquals("Prisijungimas nepavyko", login.toastAfter(R.id.loginButton, EMAIL, PASSWORD))
        }
        // No failure, including the 200 reply with a token, may create a session or close the
        // screen.
        assertFalse(app.session.isLoggedIn)
        assertFalse(login.isFinishing)
    }
}
