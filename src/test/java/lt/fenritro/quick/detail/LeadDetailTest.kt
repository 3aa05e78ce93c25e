/*
 * Robolectric tests of the lead detail screen, driven through Compose semantics. Each test first
 * calls open, which copies one lead from the stub's JSON into Room and walks from the main window
 * through the contacts list into that lead; open must run first because it sets act, which
 * nextIntent and the permission callbacks need. Tests then press buttons and check three things:
 * the Room row (lead, followUp), what the stub recorded (server, serverActions), and the intents
 * or toasts the screen produced. Reads of the stub take its lock, because its request threads may
 * change the same collections.
 */
package lt.fenritro.quick.detail

import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.SEND_SMS
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.telephony.TelephonyManager
import androidx.compose.ui.semantics.SemanticsProperties.EditableText
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import lt.fenritro.quick.AppTestBase
import lt.fenritro.quick.MainNavActivity
import lt.fenritro.quick.api.LeadDto
import lt.fenritro.quick.call.CallWrapTracker
import lt.fenritro.quick.data.db.AppDatabase
import lt.fenritro.quick.data.repo.LeadMapper
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

// Coroutines of the screen resume on the test's main thread, as on Android's Main (by default the
// compose test resumes them on Room's and OkHttp's threads); the tall window needs no scrolling.
@OptIn(ExperimentalTestApi::class)
@Config(qualifiers = "w360dp-h1600dp")
class LeadDetailTest : AppTestBase() {
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * Set by open; any shadowOf(act) call made before open throws an uninitialized-property error.
     */
    private lateinit var act: MainNavActivity
    /**
     * Both dates are LocalDate.toString() values in yyyy-MM-dd form, the form compared with
     * nextFollowUpAt and the fuDate column.
     */
    private val today = LocalDate.now().toString()
    private val tomorrow = LocalDate.now().plusDays(1).toString()

    private fun open(id: Int) {
        act = openMainWindow()
        until("Kontaktai")
        // Gson turns the stub's JSON object into a LeadDto, so the lead reaches Room through
        // LeadMapper like synced data does; the lock keeps request threads from changing it
        // mid-read.
        val dto = synchronized(stub) { Gson().fromJson(stub.leads[id], LeadDto::class.java) }
        // The lead is in Room before the list is opened, and its businessName must be non-null or
        // the !! below fails the test.
        runBlocking { app.repo.leads.upsertAll(listOf(LeadMapper.fromDto(dto))) }
        compose.onNodeWithText("Kontaktai").performClick()
        until(dto.businessName!!)
        compose.onNodeWithText(dto.businessName!!).performClick()
        until("Sutvarkyta")
    }

    /**
     * fetchSemanticsNodes returns an empty list instead of failing when nothing matches, so shown
     * can be polled and negated; matching by substring lets "Kaip sekėsi" find the full wrap-up
     * title.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun until(text: String) = compose.waitUntil(10_000) { shown(text) }
    private fun node(text: String) = compose.onNodeWithText(text, substring = true)
    /**
     * Advancing one frame after the click lets the recomposition it triggers finish before the
     * next step reads the tree.
     */
    private fun click(text: String) = node(text).performClick().also { compose.mainClock.advanceTimeByFrame() }
    private fun lead(id: Int) = runBlocking { app.repo.leads.get(id) }!!
    private fun server(id: Int, vararg keys: String) = synchronized(stub) { keys.map { stub.leads[id]!![it]?.asString } }
    private fun serverActions(id: Int) = synchronized(stub) { stub.actions.filter { it.leadId == id }.map { it.action } }
    /**
     * Runs on Dispatchers.IO because Room rejects main-thread queries by default; it gives the
     * first follow_ups row's date for the lead, or null when there is none.
     */
    private fun followUp(id: Int) = runBlocking(Dispatchers.IO) {
        AppDatabase.get(app).query("SELECT fuDate FROM follow_ups WHERE leadId = ?", arrayOf(id))
            .use { if (it.moveToFirst()) it.getString(0) else null }
    }
    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so each call checks a new
     * intent and gives null once nothing more was started.
     */
    private fun nextIntent() = shadowOf(act).nextStartedActivity

    /**
     * Each state is a separate broadcast in the given order, so OFFHOOK then IDLE is one finished
     * call; the 500 ms clock advance lets the screen react.
     */
    private fun phoneStates(vararg states: String) {
        for (s in states) app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, s))
        compose.mainClock.advanceTimeBy(500)
    }

    @Test
    fun sutvarkytaSavesDraftsToRoomAndServer() {
        open(3)
        node("Pastabos").performTextInput("Skambinti ryte")
        // The SMS field already holds the lead's draft, so its text is replaced rather than
        // appended to.
        node("SMS žinutė").performTextReplacement("Nauja SMS")
        node("Email tekstas").performTextInput("Laiškas")
        // "Rytoj" sets the follow-up to tomorrow; clicking the current status "Naujas" shows the
        // choices, and "Domina" is stored as "interested", as the asserts expect.
        click("Rytoj")
        click("Naujas")
        until("Domina")
        compose.onNodeWithText("Domina").performClick()
        click("Sutvarkyta")
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Išsaugota" }
        val l = lead(3)
        assertEquals(listOf("Skambinti ryte", "Nauja SMS", "Laiškas", "interested", tomorrow, "false"),
            listOf(l.notes, l.smsBody, l.emailBody, l.status, l.nextFollowUpAt, "${l.dirty}"))
        assertEquals(listOf("Skambinti ryte", "Nauja SMS", "Laiškas", "interested", tomorrow),
            server(3, "notes", "sms_body", "email_body", "status", "next_follow_up_at"))
    }

    @Test
    fun aiSmsFillsDraftWithServerTextAndKeepsItOnFailure() {
        open(1)
        val before = lead(1).smsBody
        // With the stub's tokens cleared, the app's saved token no longer authenticates, so
        // generation fails and the draft must stay unchanged.
        synchronized(stub) { stub.tokens.clear() }
        click("AI SMS")
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Nepavyko sugeneruoti SMS" }
        assertEquals(before, node("SMS žinutė").fetchSemanticsNode().config[EditableText].text)
        signIn()
        click("AI SMS")
        until("registracijas internetu")
        val body = node("SMS žinutė").fetchSemanticsNode().config[EditableText].text
        assertTrue(body.startsWith("Sveiki, Rasa! Kirpykla Žirklės") && body.endsWith("/s/" + synchronized(stub) { stub.shortLinks[1] }))
        assertEquals(body, lead(1).smsBody)
    }

    @Test
    fun autoListBoxSelectsTheLead() {
        open(4)
        // The auto list box is the only toggleable node; the test waits until both the server flag
        // and Room's selectedForAuto are true, and then exactly one node reads as on.
        compose.onNode(isToggleable()).performClick()
        compose.waitUntil(10_000) { server(4, "selected_for_auto") == listOf("true") && lead(4).selectedForAuto }
        compose.waitUntil(10_000) { compose.onAllNodes(isOn()).fetchSemanticsNodes().size == 1 }
    }

    @Test
    fun callPlacesCallWhenPermittedElseDialsAndOpenWithoutLinkSaysSo() {
        open(3)
        // With CALL_PHONE granted, SKAMBINTI places the call itself (ACTION_CALL); once it is
        // denied, the screen requests the permission, and the denial passed in below makes it fall
        // back to ACTION_DIAL with the same number.
        shadowOf(app).grantPermissions(CALL_PHONE)
        click("SKAMBINTI")
        nextIntent().let { assertEquals(Intent.ACTION_CALL to "tel:+37061234503", it.action to it.dataString) }
        shadowOf(app).denyPermissions(CALL_PHONE)
        click("SKAMBINTI")
        val req = shadowOf(act).lastRequestedPermission
        assertEquals(listOf(CALL_PHONE), req.requestedPermissions.toList())
        // Robolectric shows no permission dialog, so the result is handed to the activity directly
        // with the request code the activity used.
        act.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        nextIntent().let { assertEquals(Intent.ACTION_DIAL to "tel:+37061234503", it.action to it.dataString) }
        // This lead has no link, so opening it only shows a toast but still logs "open"; the
        // actions are sorted so the check does not depend on the order they were logged.
        click("Atidarymas")
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Nėra nuorodos" && serverActions(3).sorted() == listOf("call", "call", "open") }
    }

    @Test
    fun smsEmailAndOpenStartTheirAppsAndLog() {
        open(1)
        shadowOf(app).grantPermissions(SEND_SMS)
        // The SMS intent carries the Room draft as sms_body; the wait then needs lastSmsActionAt
        // set, a clean row and a client_updated_at on the server before the email step starts.
        click("✉  SMS")
        nextIntent().let {
            assertEquals("smsto:+37061234501", it.dataString)
            assertEquals(lead(1).smsBody, it.getStringExtra("sms_body"))
        }
        compose.waitUntil(10_000) { lead(1).run { lastSmsActionAt != null && !dirty } && server(1, "client_updated_at")[0] != null }
        node("Email tekstas").performTextInput("Sveiki")
        click("EMAIL")
        nextIntent().let { assertEquals(listOf(Intent.ACTION_SENDTO, "mailto:info@zirkles.example", "Sveiki"),
            listOf(it.action, it.dataString, it.getStringExtra(Intent.EXTRA_TEXT))) }
        compose.waitUntil(10_000) { lead(1).run { lastEmailActionAt != null && !dirty } && server(1, "email_body") == listOf("Sveiki") }
        click("Atidarymas")
        compose.waitUntil(10_000) { serverActions(1) == listOf("sms", "email", "open") && shadowOf(act).peekNextStartedActivity() != null }
        nextIntent().let { assertEquals(Intent.ACTION_VIEW to "https://zirkles.example", it.action to it.dataString) }
        // A change made only in Room shows up on the screen, and the address it then shows can be
        // clicked to open the site.
        runBlocking { app.repo.leads.update(lead(1).copy(website = "www.zirkles.example")) }
        until("www.zirkles.example")
        click("www.zirkles.example")
        assertEquals("https://www.zirkles.example", nextIntent().dataString)
    }

    @Test
    fun endedOutboundCallOpensWrapUpAndEachChoiceIsSaved() {
        open(11)
        node("Pastabos").performTextInput("Domina")
        shadowOf(app).grantPermissions(CALL_PHONE)
        // Neither an OFFHOOK/IDLE pair before any call nor a lone IDLE after SKAMBINTI may open
        // the wrap-up dialog; only going off hook and back to idle after a placed call does.
        phoneStates(TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE)
        click("SKAMBINTI")
        phoneStates(TelephonyManager.EXTRA_STATE_IDLE)
        assertFalse(shown("Kaip sekėsi"))

        // When no dialog is open, this places a new call and waits until the stub has one more
        // action and Room's lastCallAt equals the server's, so the call's round trip is done; it
        // then ends the call, picks choice and waits for the dialog to close.
        fun wrap(choice: String) {
            if (!shown("Kaip sekėsi")) {
                val calls = serverActions(11).size
                click("SKAMBINTI")
                compose.waitUntil(10_000) { serverActions(11).size > calls && lead(11).lastCallAt == server(11, "last_call_at")[0] }
                phoneStates(TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE)
            }
            until("Kaip sekėsi pokalbis su Grožio salonas Rasa?")
            compose.onNodeWithText(choice, substring = true).performClick()
            compose.waitUntil(10_000) { !shown("Kaip sekėsi") }
        }
        // "Atsiliepė" sets status contacted, keeps the typed notes, leaves the row dirty, stamps
        // contactedAt and writes a follow_ups row dated today.
        wrap("Atsiliepė")
        lead(11).let { assertEquals(listOf("contacted", "Domina", "true"), listOf(it.status, it.notes, "${it.dirty}")); assertNotNull(it.contactedAt) }
        assertEquals(today, followUp(11))

        // This choice fills the email draft from a text starting "Laba diena"; sending it with
        // EMAIL pushes the row, after which the server has status contacted and the same body.
        wrap("el. laišką")
        lead(11).let { assertTrue(it.emailBody!!.startsWith("Laba diena, siūlome registraciją internetu.\n\nSveiki,")) }
        click("EMAIL")
        compose.waitUntil(10_000) { lead(11).let { !it.dirty && server(11, "status", "email_body") == listOf("contacted", it.emailBody) } }
        assertTrue(lead(11).emailBody!!.endsWith("Pagarbiai"))

        // "vėliau" sets the lead back to new with tomorrow's follow-up, both on the lead row and
        // in follow_ups; after going back, no CallWrapTracker receiver may remain registered.
        wrap("vėliau")
        lead(11).let { assertEquals(listOf("new", tomorrow), listOf(it.status, it.nextFollowUpAt)) }
        assertEquals(tomorrow, followUp(11))

        click("atgal")
        until("Rodoma")
        assertTrue(shadowOf(app).registeredReceivers.none { it.broadcastReceiver is CallWrapTracker })
    }

    @Test
    fun optedOutLeadHasContactActionsDisabled() {
        open(10)
        for (b in listOf("SKAMBINTI", "✉  SMS", "EMAIL", "AI SMS")) node(b).assertIsNotEnabled()
        compose.onNode(isToggleable()).assertIsNotEnabled()
        assertFalse(shown("Atidarymas"))
        // Worked cases: new with no optedOutAt shows Atidarymas, new with an optedOutAt hides it,
        // new/null shows it again, and opt_out with no optedOutAt hides it, so either mark alone
        // hides it.
        for ((status, at) in listOf("new" to null, "new" to "2026-01-04T09:30:00Z", "new" to null, "opt_out" to null)) {
            runBlocking { app.repo.leads.update(lead(10).copy(status = status, optedOutAt = at)) }
            compose.waitUntil(10_000) { shown("Atidarymas") == (status == "new" && at == null) }
        }
    }
}
