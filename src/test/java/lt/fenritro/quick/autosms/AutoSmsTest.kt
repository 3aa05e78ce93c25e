/*
 * Covers automatic SMS sending from both AutoSmsActivity and AutoSmsService. The screen is reached
 * through HomeActivity. There the user picks an audience and filter value, refreshes the candidate
 * count, picks a SIM and starts or stops; starting asks for SEND_SMS first, and only then starts
 * the service with the chosen subscription id. The service is driven directly through
 * Robolectric's service controller and the paused main looper. It sends the first text at once and
 * each next one 30 s later, records an "sms" action per sent lead on the stub, and stops itself
 * when the queue ends or stop arrives.
 */
package lt.fenritro.quick.autosms

import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.SEND_SMS
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper.getMainLooper
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import java.time.Duration
import lt.fenritro.quick.AppTestBase
import lt.fenritro.quick.AutoSmsActivity
import lt.fenritro.quick.HomeActivity
import lt.fenritro.quick.R
import lt.fenritro.quick.sms.AutoSmsService
import lt.fenritro.quick.sms.AutoSmsService.Companion.EXTRA_QUEUE_JSON
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

class AutoSmsTest : AppTestBase() {
    /**
     * The tests advance this shadow's clock with idle and idleFor to fire the service's delayed
     * sends.
     */
    private val looper get() = shadowOf(getMainLooper())

    /**
     * The shadow keeps the last sent text, so it is cleared before each test to make sent() see
     * only this test's messages.
     */
    @Before
    fun clearSentSms() = shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams()

    /**
     * The screen is opened through HomeActivity's button, so AutoSmsActivity is built from the
     * exact intent home starts.
     */
    private fun open(): AutoSmsActivity {
        signIn()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.requireViewById<View>(R.id.btnAutoSms).performClick()
        return Robolectric.buildActivity(AutoSmsActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
    }

    private fun AutoSmsActivity.click(id: Int) = requireViewById<View>(id).performClick()
    private fun AutoSmsActivity.text(id: Int) = requireViewById<TextView>(id).text.toString()
    private fun AutoSmsActivity.filter() = requireViewById<Spinner>(R.id.filterSpinner)

    /**
     * Clicks an audience button and waits for the filter only when a value is wanted. It returns
     * every filter label and selects the wanted one; with null it returns whatever the adapter
     * holds, without waiting.
     */
    private fun AutoSmsActivity.choose(audience: Int, value: String?): List<String> {
        click(audience)
        if (value != null) waitFor("filter values") { filter().isShown }
        val values = filter().adapter.let { a -> (0 until a.count).map { a.getItem(it) as String } }
        value?.let { filter().setSelection(values.indexOf(it)) }
        return values
    }

    private fun AutoSmsActivity.refresh(count: Int) {
        click(R.id.btnRefreshCandidates)
        // The candidate line must read exactly "Kandidatų: N" before the test goes on.
        waitFor("$count candidates") { text(R.id.candidateCount) == "Kandidatų: $count" }
    }

    /**
     * Builds a fresh service and delivers the intent as start id 1; later commands reuse the
     * controller through withIntent with higher ids.
     */
    private fun startService(intent: Intent) =
        Robolectric.buildService(AutoSmsService::class.java, intent).create().startCommand(0, 1)

    /**
     * Only the last text is kept, so tests check after each step instead of collecting a list;
     * null means nothing was sent.
     */
    private fun sent(sms: SmsManager = SmsManager.getDefault()) =
        shadowOf(sms).lastSentTextMessageParams?.let { it.destinationAddress to it.text }

    /**
     * Passes only when the stub's "sms" actions name exactly these lead ids, in this order.
     */
    private fun smsActions(ids: List<Int>) = waitFor("sms actions $ids") {
        synchronized(stub) { stub.actions.filter { it.action == "sms" }.map { it.leadId } == ids }
    }

    private fun body(id: Int) = synchronized(stub) { stub.leads.getValue(id).get("sms_body").asString }

    private fun queue(json: String) = Intent(app, AutoSmsService::class.java)
        .setAction(AutoSmsService.ACTION_START).putExtra(EXTRA_QUEUE_JSON, json)

    @Test
    fun cityAudienceSendsOneSmsPerIntervalAfterPermission() {
        val screen = open()
        // The city values come back in this order, and Vilnius leaves two candidates, which the
        // sends below show are leads 1 and 3.
        assertEquals(listOf("Kaunas", "Klaipėda", "Vilnius"), screen.choose(R.id.audCity, "Vilnius"))
        screen.refresh(2)

        screen.click(R.id.btnStartAuto)
        // Without SEND_SMS, start only requests the permission and starts no service.
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(SEND_SMS), request.requestedPermissions.toList())
        assertNull(shadowOf(app).nextStartedService)
        shadowOf(app).grantPermissions(SEND_SMS)
        // The permission is granted and the callback replayed by hand, since Robolectric shows no
        // dialog.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED))

        val intent = shadowOf(app).nextStartedService
        // With no SIM chosen, the intent carries -1 as its subscription id.
        assertEquals(-1, intent.getIntExtra(AutoSmsService.EXTRA_SUB_ID, 0))
        assertTrue(screen.text(R.id.autoStatus).startsWith("Paleista: 2 SMS"))
        val service = startService(intent)
        // idle() runs only what is due now, and the first text goes out immediately.
        looper.idle()
        assertEquals("+37061234501" to body(1), sent())
        smsActions(listOf(1))
        // At 29 s the last text is still lead 1's, and the 30th second sends lead 3's, so the
        // interval is exactly 30 s. Once both are sent, the queue is empty and the service stops
        // itself.
        looper.idleFor(Duration.ofSeconds(29))
        assertEquals("+37061234501" to body(1), sent())
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals("+37061234503" to body(3), sent())
        smsActions(listOf(1, 3))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun chosenSimSendsAndStopEndsTheQueue() {
        // Both permissions are granted up front: READ_PHONE_STATE lets the screen list the
        // subscription, and SEND_SMS makes start go straight to the service.
        shadowOf(app).grantPermissions(SEND_SMS, READ_PHONE_STATE)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(1).setDisplayName("Tele2").buildSubscriptionInfo(),
        )
        val screen = open()
        val sims = screen.requireViewById<Spinner>(R.id.simSpinner)
        // Slot index 1 is listed as "SIM 2", after the default entry.
        assertEquals(listOf("Numatytoji SIM", "SIM 2: Tele2"), (0 until sims.count).map { sims.getItemAtPosition(it) })
        sims.setSelection(1)
        screen.refresh(4)
        screen.click(R.id.btnStartAuto)
        val intent = shadowOf(app).nextStartedService
        // Choosing the second entry must put that subscription's id, 7, in the intent.
        assertEquals(7, intent.getIntExtra(AutoSmsService.EXTRA_SUB_ID, -1))
        val service = startService(intent)
        looper.idle()
        // The text must go through the SmsManager for subscription 7, not the default one.
        val sim = SmsManager.getSmsManagerForSubscriptionId(7)
        assertEquals("+37061234501" to body(1), sent(sim))

        // Stop starts the service again with another intent, delivered here as start id 2. Five
        // minutes later nothing beyond lead 1 has been sent, and the service has stopped itself.
        screen.click(R.id.btnStopAuto)
        assertEquals("Sustabdyta", screen.text(R.id.autoStatus))
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        looper.idleFor(Duration.ofMinutes(5))
        assertEquals("+37061234501" to body(1), sent(sim))
        smsActions(listOf(1))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun audiencesPickModeAndFilter() {
        val screen = open()
        // The all-leads audience hides the filter. The counts 5, 3 and 1 come from the stub's
        // leads for all, for auto-flagged and for one category.
        screen.choose(R.id.audAll, null)
        assertFalse(screen.filter().isShown)
        screen.refresh(5)
        screen.choose(R.id.audAutoFlag, null)
        screen.refresh(3)
        assertEquals(listOf("Barbershop", "Grožio salonas", "Kirpykla"), screen.choose(R.id.audCategory, "Kirpykla"))
        screen.refresh(1)
    }

    @Test
    fun startRefusedWithoutCandidatesOrPermission() {
        val screen = open()
        // With no candidates yet, start only updates the status. After a refresh, a denied
        // permission also only updates the status.
        screen.click(R.id.btnStartAuto)
        assertEquals("Nėra kandidatų — atnaujinkite sąrašą", screen.text(R.id.autoStatus))
        screen.refresh(4)
        screen.click(R.id.btnStartAuto)
        val request = shadowOf(screen).lastRequestedPermission
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        assertEquals("Be SMS leidimo siųsti negalima", screen.text(R.id.autoStatus))
        assertNull(shadowOf(app).nextStartedService)
    }

    /**
     * Builds one queue element as raw JSON; id is inserted unquoted, so passing a quoted string
     * gives a non-numeric id.
     */
    private fun item(id: String, phone: String, body: String) = """{"id":$id,"phone":"$phone","sms_body":"$body"}"""

    @Test
    fun secondStartReplacesTheQueueAtOneSmsPerInterval() {
        // The second start arrives 10 s in. Its first item goes out at once and its next 30 s
        // later, so the first queue's pending B is dropped and the gap restarts from C.
        val service = startService(queue("[${item("1", "+1", "A")},${item("2", "+2", "B")}]"))
        looper.idleFor(Duration.ofSeconds(10))
        service.withIntent(queue("[${item("3", "+3", "C")},${item("4", "+4", "D")}]")).startCommand(0, 2)
        looper.idle()
        assertEquals("+3" to "C", sent())
        looper.idleFor(Duration.ofSeconds(29))
        assertEquals("+3" to "C", sent())
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals("+4" to "D", sent())
    }

    @Test
    fun queueDropsBlankItemsAndKeepsWhatWasReadBeforeBadJson() {
        signIn()
        // Item 2 has a blank phone and item 3 an empty body, so both are skipped. Item 5's id is
        // not a number; reading stops there, so well-formed item 6 is never queued. What remains
        // is A, then D 30 s later, then nothing.
        val items = listOf(item("1", "+1", "A"), item("2", " ", "B"), item("3", "+3", ""), item("4", "+4", "D"),
            item("\"x\"", "+5", "E"), item("6", "+6", "F"))
        val service = startService(queue(items.joinToString(",", "[", "]")))
        looper.idle()
        assertEquals("+1" to "A", sent())
        smsActions(listOf(1))
        looper.idleFor(Duration.ofSeconds(30))
        assertEquals("+4" to "D", sent())
        looper.idleFor(Duration.ofMinutes(5))
        assertEquals("+4" to "D", sent())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        smsActions(listOf(1, 4))

        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams()
        // A truncated array yields no items: nothing is sent, and the service stops itself without
        // ever showing a foreground notification.
        val empty = startService(queue("[{\"id\":1,"))
        looper.idleFor(Duration.ofMinutes(1))
        assertNull(sent())
        assertTrue(shadowOf(empty.get()).isStoppedBySelf)
        assertNull(shadowOf(empty.get()).lastForegroundNotification)
    }
}
