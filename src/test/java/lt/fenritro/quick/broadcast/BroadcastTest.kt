/*
 * Tests the Broadcast tab of the Compose main window together with BroadcastSmsService.
 * openBroadcastTab writes the stub's first page of leads and its templates into the repository
 * before switching tabs, so the recipient count and the queue reflect the stub's data. Starting a
 * campaign asks for SEND_SMS if it is missing; otherwise it starts the service with a JSON queue
 * of lead ids and rendered bodies. The service sends one text at a time and pauses after fifty
 * until the user resumes or stops, and its sent and delivered results appear in the delivery log.
 */
package lt.fenritro.quick.broadcast

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.telephony.SmsManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.Duration
import kotlinx.coroutines.runBlocking
import lt.fenritro.quick.AppTestBase
import lt.fenritro.quick.MainNavActivity
import lt.fenritro.quick.api.ApiClient
import lt.fenritro.quick.data.entity.SmsTemplateEntity
import lt.fenritro.quick.data.repo.LeadMapper
import lt.fenritro.quick.sms.BroadcastSmsService
import lt.fenritro.quick.sms.BroadcastSmsService.Companion.ACTION_START
import lt.fenritro.quick.sms.BroadcastSmsService.Companion.EXTRA_QUEUE
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams
import stubs.text

class BroadcastTest : AppTestBase() {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Shadow of the default SmsManager, which holds only the last sent text.
     */
    private val sms get() = shadowOf(SmsManager.getDefault())

    @Before
    fun clearSentSms() = sms.clearLastSentTextMessageParams()

    private fun openBroadcastTab(vararg templates: SmsTemplateEntity): MainNavActivity {
        val activity = openMainWindow()
        runBlocking {
            // Leads and templates are written straight into the repository instead of waiting for
            // a background sync.
            app.repo.leads.upsertAll(ApiClient.service.syncLeads(page = 1).data!!.map(LeadMapper::fromDto))
            app.repo.syncTemplatesFromServer()
            templates.forEach { app.repo.smsTemplates.upsert(it) }
        }
        click("Broadcast")
        return activity
    }

    private fun click(text: String) {
        compose.onNodeWithText(text).performClick()
        compose.waitForIdle()
    }

    private fun shown(text: String) = waitFor(text) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun startedService(): Intent {
        // The peek leaves the intent in place while waiting; it is then taken, so the next call
        // only sees a newer start.
        waitFor("a service intent") { shadowOf(app).peekNextStartedService() != null }
        return shadowOf(app).nextStartedService
    }

    /** Runs the service's timer until [count] more texts reached SmsManager (they are at least 30 s apart). */
    private fun sent(count: Int): List<TextSmsParams> = List(count) { n ->
        repeat(6) { if (sms.lastSentTextMessageParams == null) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)) }
        (sms.lastSentTextMessageParams ?: throw AssertionError("no SMS after $n")).also { sms.clearLastSentTextMessageParams() }
    }

    private fun assertNothingSent() {
        // Clears first, then runs five minutes of timers; any text sent in that time fails the
        // test.
        sms.clearLastSentTextMessageParams()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        assertNull(sms.lastSentTextMessageParams)
    }

    @Test
    @Config(qualifiers = "h1600dp")
    fun campaignToSelectedLeadsSendsRenderedTextsAndTheLogListsThem() {
        // The second template uses placeholders, so every text must carry the lead's name, city
        // and its own short link.
        openBroadcastTab(SmsTemplateEntity(title = "Trumpas", body = "Labas"),
            SmsTemplateEntity(title = "Su nuoroda", body = "{{company_name}}, {{city}}: {{short_url}}"))
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        shown("Gavėjų: 4")
        click("Su nuoroda")
        click("Pradėti siuntimą")
        val service = Robolectric.buildService(BroadcastSmsService::class.java, startedService()).create().startCommand(0, 1)
        val texts = sent(4)
        // The four selected leads, in the order the service sends them.
        val ids = listOf(3, 11, 1, 6)
        // The expected link base is the stub's base URL with "api/" dropped and "s/" added,
        // followed by the code the stub stored for that lead.
        val root = stub.baseUrl.removeSuffix("api/") + "s/"
        synchronized(stub) {
            assertEquals(ids.map { stub.leads.getValue(it).run { text("phone") to "${text("business_name")}, ${text("city")}: $root${stub.shortLinks[it]}" } },
                texts.map { it.destinationAddress to it.text })
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf)

        // Firing each text's sent and delivery PendingIntents with RESULT_OK must store two rows
        // per text, eight in all, and the log must list each one as "sent" and as "delivered".
        texts.forEach { it.sentIntent.send(app, Activity.RESULT_OK, null); it.deliveryIntent.send(app, Activity.RESULT_OK, null) }
        waitFor("eight rows") { runBlocking { app.repo.deliveries.unsynced().size } == 8 }
        click("Pradžia")
        compose.onNodeWithText("Pristatymo ataskaita", substring = true).performClick()
        waitFor("the log") { compose.onAllNodesWithText("8 įrašų", substring = true).fetchSemanticsNodes().isNotEmpty() }
        for ((id, text) in ids.zip(texts)) for (status in listOf("sent", "delivered")) {
            compose.onNodeWithText("#$id · ${text.destinationAddress} · $status").assertExists()
        }
    }

    @Test
    fun queueFollowsTheTargetModeWithTheServersTemplateOnceSmsIsAllowed() {
        val activity = openBroadcastTab()
        // Waits for the recipient count and presses start. The queue's id and body pairs must
        // equal, in order, the server's default template rendered with each lead's business name.
        fun assertQueue(vararg ids: Int) {
            shown("Gavėjų: ${ids.size}")
            click("Pradėti siuntimą")
            val queue = JSONArray(startedService().getStringExtra(EXTRA_QUEUE))
            val expected = synchronized(stub) {
                ids.map { it to "Sveiki! ${stub.leads.getValue(it).text("business_name")} galėtų priimti registracijas internetu." }
            }
            assertEquals(expected, List(queue.length()) { queue.getJSONObject(it).run { getInt("id") to getString("body") } })
        }
        shown("Gavėjų: 4")
        click("Pradėti siuntimą")
        // Without SEND_SMS the first press only requests the permission and starts no service.
        assertEquals(listOf(Manifest.permission.SEND_SMS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertNull(shadowOf(app).peekNextStartedService())

        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        assertQueue(3, 11, 1, 6)
        // Each mode change alters the recipients: all nine leads, then two in Kaunas, then three
        // Barbershop leads.
        click("Visi")
        assertQueue(3, 11, 1, 6, 8, 4, 2, 12, 7)
        click("Miestas")
        click("Kaunas")
        assertQueue(6, 4)
        click("Kategorija")
        click("Barbershop")
        assertQueue(3, 6, 12)
    }

    @Test
    fun serviceKeepsItsPaceAndPausesAfterFiftyUntilResumed() {
        openMainWindow()
        click("Broadcast")
        // 52 numbers, each made of "+3706" and the index padded to seven digits.
        val phones = (1..52).map { "+3706%07d".format(it) }
        fun start(count: Int) = Intent(app, BroadcastSmsService::class.java).setAction(ACTION_START).putExtra(EXTRA_QUEUE,
            BroadcastSmsService.queueJson(phones.take(count).mapIndexed { i, p -> Triple(i + 1, p, "Žinutė ${i + 1}") }))
        // A two-item start is replaced at once by a 52-item one. After 46 s the second number is
        // the latest sent.
        val service = Robolectric.buildService(BroadcastSmsService::class.java, start(2)).create().startCommand(0, 1)
        service.withIntent(start(52)).startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46))
        assertEquals(phones[1], sms.lastSentTextMessageParams.destinationAddress)
        sms.clearLastSentTextMessageParams()
        // Numbers 3 to 50 follow, then nothing more is sent: the service has paused at fifty and
        // the screen asks whether to continue.
        assertEquals(phones.subList(2, 50), sent(48).map { it.destinationAddress })
        assertNothingSent()

        shown("Išsiųsta 50 SMS. Tęsti siuntimą?")
        click("Tęsti")
        // Each answer starts the service again, and the intent is delivered by hand with the next
        // start id. Continue sends the 51st number; stop sends nothing more, and the service stops
        // itself.
        service.withIntent(startedService()).startCommand(0, 3)
        assertEquals(phones[50], sent(1).single().destinationAddress)
        click("Stabdyti")
        service.withIntent(startedService()).startCommand(0, 4)
        assertNothingSent()
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }
}
