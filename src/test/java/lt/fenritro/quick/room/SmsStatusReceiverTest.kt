/*
 * Fires the SMS sent and delivered broadcasts with result codes, as the platform does, and checks
 * that each becomes an unsynced delivery row with a status chosen by action and code.
 */
package lt.fenritro.quick.room

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.telephony.SmsManager
import kotlinx.coroutines.runBlocking
import lt.fenritro.quick.AppTestBase
import lt.fenritro.quick.sms.BroadcastSmsService.Companion.ACTION_SMS_DELIVERED
import lt.fenritro.quick.sms.BroadcastSmsService.Companion.ACTION_SMS_SENT
import org.junit.Assert.assertEquals
import org.junit.Test

class SmsStatusReceiverTest : AppTestBase() {
    @Test
    fun sentAndDeliveredReportsBecomeRowsByResultCode() {
        // The lead id is also the request code; otherwise two equal sent intents would share one
        // PendingIntent, because extras do not make intents differ.
        fun report(action: String, code: Int, leadId: Int) = PendingIntent.getBroadcast(
            app, leadId, Intent(action).setPackage(app.packageName).putExtra("lead_id", leadId)
                .putExtra("phone", "+3706$leadId").putExtra("body", "Labas $leadId"),
            PendingIntent.FLAG_IMMUTABLE,
        ).send(app, code, null)
        // Expected mapping: SENT with RESULT_OK is sent, SENT with an error is failed, DELIVERED
        // with RESULT_OK is delivered, and DELIVERED with RESULT_CANCELED is failed.
        report(ACTION_SMS_SENT, Activity.RESULT_OK, 1)
        report(ACTION_SMS_SENT, SmsManager.RESULT_ERROR_NO_SERVICE, 2)
        report(ACTION_SMS_DELIVERED, Activity.RESULT_OK, 3)
        report(ACTION_SMS_DELIVERED, Activity.RESULT_CANCELED, 4)
        val rows = { runBlocking { app.repo.deliveries.unsynced() } }
        waitFor("four rows") { rows().size == 4 }
        assertEquals(
            listOf("1 +37061 Labas 1 sent", "2 +37062 Labas 2 failed", "3 +37063 Labas 3 delivered", "4 +37064 Labas 4 failed"),
            rows().map { "${it.leadId} ${it.phone} ${it.body} ${it.status}" }.sorted(),
        )
    }
}
