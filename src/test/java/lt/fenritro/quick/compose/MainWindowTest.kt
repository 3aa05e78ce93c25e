/*
 * End-to-end tests of the Compose main window against the stub. They cover home counters and
 * buttons, bottom tabs, sign-out, manual sync, password change, contact filtering and selection,
 * templates with preview, follow-ups, statistics and billing. Nodes are found by their visible
 * text through helpers that wait for the text before clicking, scrolling or typing, and back
 * presses go through the activity's back dispatcher. The Compose rule is patched so that effect
 * coroutines always resume on the main looper.
 */
package lt.fenritro.quick.compose

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.util.Collections
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import lt.fenritro.quick.AppTestBase
import lt.fenritro.quick.LoginActivity
import lt.fenritro.quick.MainActivity
import lt.fenritro.quick.MainNavActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.flag

class MainWindowTest : AppTestBase() {
    @get:Rule val compose = createEmptyComposeRule().resumingOnMainThread()

    /**
     * The rule resumes effect coroutines on whatever thread resumed them (OkHttp's, Room's); the
     * app's Main dispatcher posts them to the main thread, and Toast needs that.
     */
    private fun <R : Any> R.resumingOnMainThread() = apply {
        // Walks the class and its superclasses for a declared field with this name and makes it
        // accessible; firstNotNullOf throws if no class declares it.
        fun Any.field(name: String) = generateSequence<Class<*>>(javaClass) { it.superclass }
            .firstNotNullOf { c -> c.declaredFields.find { it.name == name } }.apply { isAccessible = true }
        // Reads the rule's environment, then its recomposerContinuationInterceptor, whose delegate
        // field holds the interceptor that is actually used.
        val applying = field("environment").get(this)!!.let { it.field("recomposerContinuationInterceptor").get(it)!! }
        val inner = applying.field("delegate").get(applying) as ContinuationInterceptor
        // The replacement keeps the old delegate's interception and only moves the resume: on the
        // main thread it runs at once, and on any other thread it is posted to the main looper.
        applying.field("delegate").set(applying, object : AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {
            override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> {
                val next = inner.interceptContinuation(continuation)
                return Continuation(continuation.context) { result ->
                    if (Looper.myLooper() == Looper.getMainLooper()) next.resumeWith(result)
                    else Handler(Looper.getMainLooper()).post { next.resumeWith(result) }
                }
            }
        })
    }

    /**
     * sub switches to substring matching; the result is true when at least one node carries the
     * text.
     */
    private fun shown(text: String, sub: Boolean = false) =
        compose.onAllNodesWithText(text, sub).fetchSemanticsNodes().isNotEmpty()

    private fun await(text: String, sub: Boolean = false) = waitFor(text) { shown(text, sub) }

    private fun tap(text: String, sub: Boolean = false) {
        await(text, sub)
        // Several nodes may carry the same text, so the first one is clicked.
        compose.onAllNodesWithText(text, sub).onFirst().performClick()
    }

    private fun press(button: String) {
        await(button, sub = true)
        // Scrolls before clicking so buttons below the visible area can still be pressed.
        compose.onAllNodesWithText(button, substring = true).onFirst().performScrollTo().performClick()
    }

    private fun type(field: String, text: String) = compose.onNodeWithText(field).performTextInput(text)

    /**
     * Home reading 12 offline contacts marks a finished lead sync.
     */
    private fun syncRoom() = waitForSync("12 leads at home") { shown("Offline kontaktai: 12") }

    /**
     * Collects every text of every node in tree order, so the stats can be found as one unbroken
     * run.
     */
    private fun texts() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
        .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }

    private fun back(activity: MainNavActivity) = compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }

    /**
     * The peek waits without consuming the intent; it is then taken, so later calls see the next
     * one.
     */
    private fun started(activity: MainNavActivity): Intent {
        waitFor("an activity") { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun homeShowsCountsAndEveryButtonAndTabOpensItsScreen() {
        val activity = openMainWindow()
        syncRoom()
        await("Sinchronizuota ✓")
        await("v4.3.0 · Tomas Testuotojas")
        await("ROI: 1 konv. · 0 SMS · 0 paspaudimai")
        // Each home button must open its screen, and back must return home, which the contact
        // counter showing again confirms.
        listOf(
            "Surašyti klientus" to "Paieška", "Follow-ups (2)" to "2 laukiančių kontaktų",
            "Mokėjimai" to "Prenumerata", "Statistika / Kampanijos" to "Statistika & ROI",
            "Broadcast kampanija" to "Pradėti siuntimą", "SMS šablonai" to "Šablonų valdymas",
            "Pristatymo ataskaita" to "SMS pristatymo žurnalas",
        ).forEach { (button, screen) ->
            press(button)
            await(screen)
            back(activity)
            await("Offline kontaktai: 12")
        }
        // Tabs are tapped in turn without going back, and the last one returns home.
        listOf("Kontaktai" to "Paieška", "Šablonai" to "Šablonų valdymas", "Broadcast" to "Pradėti siuntimą", "Pradžia" to "Offline kontaktai: 12")
            .forEach { (tab, screen) -> tap(tab); await(screen) }
        press("Užduotys iš Tomo")
        assertEquals(MainActivity::class.java.name, started(activity).component?.className)
        // Signing out must open LoginActivity, finish this window, clear the session and leave the
        // stub with no tokens.
        press("Atsijungti")
        assertEquals(LoginActivity::class.java.name, started(activity).component?.className)
        assertTrue(activity.isFinishing)
        assertFalse(app.session.isLoggedIn)
        assertTrue(synchronized(stub) { stub.tokens.isEmpty() })
    }

    @Test
    fun syncNowPullsEveryLeadAgain() {
        openMainWindow()
        syncRoom()
        // Deleting lead 4 locally drops the counter to 11, and the manual sync must bring it back
        // to 12.
        runBlocking { app.repo.leads.deleteByIds(listOf(4)) }
        await("Offline kontaktai: 11")
        press("Sinchronizuoti kontaktus dabar")
        syncRoom()
    }

    @Test
    fun changePasswordDialogClosesOnlyOnSuccess() {
        openMainWindow()
        press("Pakeisti slaptažodį")
        // With a wrong current password, some toast must appear, the dialog must stay open and the
        // stub must keep the old password.
        type("Dabartinis", "neteisingas")
        type("Naujas", "naujas12345")
        type("Pakartoti", "naujas12345")
        tap("Išsaugoti")
        waitFor("a toast") { ShadowToast.getTextOfLatestToast() != null }
        assertNotNull(ShadowToast.getTextOfLatestToast())
        assertTrue(shown("Dabartinis"))
        assertEquals(PASSWORD, synchronized(stub) { stub.users.getValue(EMAIL).password })

        // Only the current-password field is replaced, and the new values stay. The toast is reset
        // so the latest toast is the answer to this save.
        compose.onNodeWithText("Dabartinis").performTextReplacement(PASSWORD)
        ShadowToast.reset()
        tap("Išsaugoti")
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() == "Slaptažodis pakeistas" }
        waitFor("the dialog to close") { !shown("Dabartinis") }
        assertEquals("naujas12345", synchronized(stub) { stub.users.getValue(EMAIL).password })
    }

    @Test
    fun contactsNarrowByTextAndCitySelectAndOpen() {
        openMainWindow()
        syncRoom()
        tap("Kontaktai")
        await("Rodoma 12")
        type("Paieška", "Kirpykla")
        await("Rodoma 4")
        tap("Miestas")
        tap("Kaunas")
        await("Rodoma 1")
        // Once narrowed to one row, only one toggleable node remains; clicking it must set
        // selected_for_auto on the stub and in the local store.
        compose.onNode(isToggleable()).performClick()
        waitFor("selection on the server") {
            synchronized(stub) { stub.leads.getValue(4).flag("selected_for_auto") }
        }
        assertTrue(runBlocking { app.repo.leads.get(4)!!.selectedForAuto })
        tap("Kirpykla Sruoga")
        // Waits for the detail view's back label.
        await("←  atgal")
    }

    @Test
    fun templatesSeedOnceSaveToServerAndPreview() {
        openMainWindow()
        // Waits for the UI to settle, then reads the current templates from the repository on the
        // IO dispatcher, sorted by title.
        val titles = { compose.waitForIdle(); runBlocking(Dispatchers.IO) { app.repo.smsTemplates.all().first() }.map { it.title }.sorted() }
        tap("Šablonai")
        // On first open the list holds the seeded default plus the server's template.
        waitFor("the default and the server's template") { titles() == listOf("Pirmas SMS", "bookings.example (standartinis)") }
        type("Pavadinimas", "Mano")
        type("Turinys", "Labas, {{company_name}} ({{city}}) {{short_url}}")
        // The preview fills the placeholders with a sample lead's name and city and a sample link.
        await("Preview: Labas, Grožio salonas Aura (Vilnius) https://r.links.example/demo")
        tap("Išsaugoti")
        waitFor("the template on the server") {
            compose.waitForIdle()
            synchronized(stub) { stub.templates.any { it.channel == "sms" && it.title == "Mano" && it.body.startsWith("Labas, {{") } }
        }
        // The default is deleted locally. Leaving and reopening the tab brings back the server's
        // templates, including the saved one, and the default must appear exactly once.
        runBlocking(Dispatchers.IO) { app.repo.smsTemplates.all().first().single { it.title == "Pirmas SMS" }.let { app.repo.smsTemplates.delete(it.id) } }
        tap("Pradžia")
        tap("Šablonai")
        waitFor("the server's templates again, the default once") {
            titles() == listOf("Mano", "Pirmas SMS", "bookings.example (standartinis)")
        }
    }

    @Test
    fun followUpsListDueLeadsAndOpenOne() {
        openMainWindow()
        syncRoom()
        press("Follow-ups (2)")
        await("2 laukiančių kontaktų")
        await("Grožio salonas Lelija")
        await("Follow-up: 2026-01-12")
        tap("Kirpykla Banga")
        await("←  atgal")
        await("Klaipėda · Kirpykla")
    }

    @Test
    fun statsShowTheServersCounts() {
        openMainWindow()
        press("Statistika / Kampanijos")
        await("Konversijos")
        // Labels and values in drawing order; the stats screen must contain this exact run.
        val expected = listOf(
            "Lead'ai iš viso", "12", "Karšti lead'ai", "1", "Su telefonu", "10", "SMS eilėje", "4", "Konversijos",
            "Susisiekta", "4", "Domina", "1", "Konvertuota", "1", "Opt-out", "1",
            "SMS išsiųsta", "0", "SMS pristatyta", "0", "Nuorodų paspaudimai", "0",
        )
        // indexOfSubList returns -1 when the run is missing, and the full text list then serves as
        // the failure message.
        assertNotEquals(texts().toString(), -1, Collections.indexOfSubList(texts(), expected))
    }

    @Test
    fun billingShowsUnpaidPlanAndCheckoutOpensThePaymentPage() {
        val activity = openMainWindow()
        press("Mokėjimai")
        await("Planas: Nemokama")
        // Checkout must open a view intent at the stub's pay page for checkout 1 and record a
        // single pro_month checkout.
        tap("Pro mėnesiui — 19.00 €/mėn")
        val browser = started(activity)
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(stub.baseUrl.replace("api/", "pay/1"), browser.dataString)
        assertEquals("pro_month", synchronized(stub) { stub.checkouts.single().plan })
        // The privacy link must open a fixed page through another started activity.
        tap("Privatumo politika")
        assertEquals("https://app.example/privatumo-politika", started(activity).dataString)
    }
}
