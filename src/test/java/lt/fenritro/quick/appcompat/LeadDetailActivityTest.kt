/*
 * Tests the lead detail screen against the stub's leads. Each test first runs a forced full sync
 * so that LeadStore holds the leads by id. Box taps and the texts save must reach both the stub
 * and LeadStore, which onStandIn checks by reading a field of the stub's stored lead as a string
 * or null. The call, SMS and e-mail buttons must start their intents and log call, sms and email
 * actions on the server. The last test answers in place of the stub to read the raw PATCH bodies
 * and check the outreach_channel sent for each box combination.
 */
package lt.fenritro.quick.appcompat

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.test.espresso.Espresso.onView
import androidx.test.espresso.action.ViewActions.click
import androidx.test.espresso.action.ViewActions.scrollTo
import androidx.test.espresso.assertion.ViewAssertions.matches
import androidx.test.espresso.matcher.ViewMatchers.isCompletelyDisplayed
import androidx.test.espresso.matcher.ViewMatchers.withId
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import lt.fenritro.quick.AppTestBase
import lt.fenritro.quick.LeadDetailActivity
import lt.fenritro.quick.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LeadDetailActivityTest : AppTestBase() {
    private fun intent(id: Int) = Intent(app, LeadDetailActivity::class.java).putExtra("lead_id", id)

    /**
     * The sync runs before the activity is built because the screen reads the lead from LeadStore,
     * and an id missing there closes the screen.
     */
    private fun open(id: Int): LeadDetailActivity {
        signIn()
        runBlocking { app.leadStore.syncAll(forceFull = true) }
        return Robolectric.buildActivity(LeadDetailActivity::class.java, intent(id)).setup().get()
    }

    /**
     * The read holds the stub's lock because waitFor polls this value while requests are still
     * being handled. A JSON null or a missing key comes back as null.
     */
    private fun onStandIn(id: Int, key: String) =
        synchronized(stub) { stub.leads[id]!!.get(key)?.takeUnless { it.isJsonNull }?.asString }

    private fun LeadDetailActivity.box(id: Int) = view<CheckBox>(id)

    @Test
    fun leadCardShowsLeadAndSavesBoxesAndTexts() {
        val card = open(1)
        assertEquals(
            listOf("Kirpykla Žirklės", "Rasa", "Kat.: Kirpykla", "Miestas: Vilnius", "Šaltinis: google_maps",
                "☎ +37061234501", "✉ info@zirkles.example", "Sveiki, Rasa! Ar norėtumėte registracijos internetu?"),
            listOf(R.id.detailName, R.id.detailContact, R.id.detailCategory, R.id.detailCity, R.id.detailSource,
                R.id.detailPhone, R.id.detailEmail, R.id.smsBodyInput).map { card.text(it) },
        )
        val boxes = listOf(R.id.chkAutoSms, R.id.chkAutoEmail, R.id.chkSkip, R.id.chkSelected)
        // Lead 1 starts with auto SMS on, auto e-mail off, skip off and selected on.
        assertEquals(listOf(true, false, false, true), boxes.map { card.box(it).isChecked })

        // Turning on auto e-mail while auto SMS is already on must store channel "both" on the
        // server and autoEmail in LeadStore.
        card.click(R.id.chkAutoEmail)
        waitFor("the channel") { onStandIn(1, "outreach_channel") == "both" && app.leadStore.get(1)?.autoEmail == true }
        card.click(R.id.chkSelected)
        // The check compares against the string "false" because onStandIn reads every field with
        // asString.
        waitFor("the selection") { onStandIn(1, "selected_for_auto") == "false" && app.leadStore.get(1)?.selectedForAuto == false }

        card.view<EditText>(R.id.smsBodyInput).setText("Naujas SMS")
        card.view<EditText>(R.id.emailBodyInput).setText("Naujas laiškas")
        card.click(R.id.btnSaveTexts)
        // The toast text is the only sign that both the phone save and the server save have
        // finished.
        waitFor("the save") { ShadowToast.getTextOfLatestToast() == "Išsaugota telefone ir serveryje" }
        assertEquals(listOf("Naujas SMS", "Naujas laiškas"), listOf(onStandIn(1, "sms_body"), onStandIn(1, "email_body")))
        assertEquals("Naujas SMS", app.leadStore.get(1)?.smsBody)
        // After the save the boxes show auto e-mail on and selection off, so saving the texts
        // keeps the box changes made before it.
        assertEquals(listOf(true, true, false, false), boxes.map { card.box(it).isChecked })
    }

    @Test
    fun onAPhoneWithLongTextsEveryBoxAndButtonIsReachedShownWholeAndTapped() {
        val card = open(1)
        // The four-line and six-line drafts make the text fields taller and push the buttons down,
        // so scrollTo has to reach each one.
        val sms = (1..4).joinToString("\n") { "SMS eilutė $it" }
        card.view<EditText>(R.id.smsBodyInput).setText(sms)
        card.view<EditText>(R.id.emailBodyInput).setText((1..6).joinToString("\n") { "Laiško eilutė $it" })
        val buttons = listOf(R.id.btnSaveTexts, R.id.btnCall, R.id.btnSms, R.id.btnEmail)
        // The reply to an auto or skip box tap rebinds the typed texts, so boxes are only brought into view here.
        for (id in listOf(R.id.chkAutoSms, R.id.chkAutoEmail, R.id.chkSkip, R.id.chkSelected) + buttons) {
            onView(withId(id)).perform(scrollTo()).check(matches(isCompletelyDisplayed()))
            // Every box and button label must fit on one line.
            assertEquals(1, card.view<TextView>(id).lineCount)
            if (id in buttons) onView(withId(id)).perform(click())
        }
        // The save stores the four-line SMS on the server, and the call, SMS and e-mail taps log
        // one action each. The actions are sorted by name so the order in which requests arrive
        // does not matter.
        waitFor("the saved text and the logged actions") {
            onStandIn(1, "sms_body") == sms &&
                synchronized(stub) { stub.actions.map { it.leadId to it.action }.sortedBy { it.second } } ==
                listOf(1 to "call", 1 to "email", 1 to "sms")
        }
    }

    @Test
    fun callSmsEmailStartIntentsAndAreLogged() {
        val card = open(1)
        card.view<EditText>(R.id.smsBodyInput).setText("Labas")
        card.click(R.id.btnCall)
        val dial = shadowOf(card).nextStartedActivity
        // Without CALL_PHONE permission the call button only opens the dialer with the lead's
        // number. After the permission is granted, the same tap places the call with ACTION_CALL.
        assertEquals(Intent.ACTION_DIAL to "tel:+37061234501", dial.action to dial.dataString)
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        card.click(R.id.btnCall)
        assertEquals(Intent.ACTION_CALL, shadowOf(card).nextStartedActivity.action)
        card.click(R.id.btnSms)
        val sms = shadowOf(card).nextStartedActivity
        // The SMS intent carries the typed draft in its sms_body extra.
        assertEquals("smsto:+37061234501" to "Labas", sms.dataString to sms.getStringExtra("sms_body"))
        card.click(R.id.btnEmail)
        val mail = shadowOf(card).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO to "mailto:info@zirkles.example", mail.action to mail.dataString)
        // The call button was tapped twice, so "call" must appear twice among the logged actions.
        waitFor("the logged actions") {
            synchronized(stub) { stub.actions.map { it.leadId to it.action }.sortedBy { it.second } } ==
                listOf(1 to "call", 1 to "call", 1 to "email", 1 to "sms")
        }
    }

    @Test
    fun missingLeadClosesAndMissingContactsDisableButtons() {
        val emailOnly = open(5)
        // Lead 5 has only an e-mail address, so the call and SMS buttons are disabled.
        assertEquals(listOf(false, false, true), listOf(R.id.btnCall, R.id.btnSms, R.id.btnEmail).map { emailOnly.view<View>(it).isEnabled })
        // Only create() runs, because for an id missing from LeadStore the activity must finish
        // during onCreate.
        val missing = Robolectric.buildActivity(LeadDetailActivity::class.java, intent(999)).create().get()
        assertTrue(missing.isFinishing)
        assertEquals("Kontaktas nerastas telefone — sinchronizuokite", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun channelSentFollowsBoxesAndSkipWins() {
        // Lead 11 starts with both auto boxes on and skip off, so the first tap, which clears auto
        // e-mail, sends "sms".
        val card = open(11)
        // Every request gets the same success reply, and bodies collects the raw request payloads
        // in the order they arrive.
        inPlaceOfStandIn({ 200 to """{"success":true}""" }) { bodies ->
            fun tick(box: Int): String? {
                // The helper notes how many bodies have arrived, taps the box, and waits for one
                // more. It then returns that body's outreach_channel, giving null for a JSON null
                // or a missing key.
                val sent = bodies.size
                card.click(box)
                waitFor("a PATCH") { bodies.size > sent }
                return JsonParser.parseString(bodies.last()).asJsonObject.get("outreach_channel")?.takeUnless { it.isJsonNull }?.asString
            }
            assertEquals("sms", tick(R.id.chkAutoEmail))
            // With both boxes off the channel is sent as null and not as "none". The value "none"
            // appears only when skip is on.
            assertEquals(null, tick(R.id.chkAutoSms))
            assertEquals("email", tick(R.id.chkAutoEmail))
            assertEquals("both", tick(R.id.chkAutoSms))
            assertEquals("none", tick(R.id.chkSkip))
            assertFalse(card.box(R.id.chkAutoSms).isChecked || card.box(R.id.chkAutoEmail).isChecked)
            // While skip is on, ticking auto SMS still sends "none", because skip overrides both
            // boxes.
            assertEquals("none", tick(R.id.chkAutoSms))
            // Six taps produced six bodies, so each box tap sends exactly one request.
            assertEquals(6, bodies.size)
        }
    }
}
