/*
 * Stores the outcome of each sent or delivered broadcast from BroadcastSmsService as one row,
 * inserted on an IO coroutine. A non-OK result code becomes "failed" for either action.
 */
package lt.fenritro.quick.sms

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import lt.fenritro.quick.data.db.AppDatabase
import lt.fenritro.quick.data.entity.SmsDeliveryEntity

/**
 * Registruoja auto-SMS siuntimo/pristatymo rezultatus į Room duomenų bazę (per SmsDeliveryDao).
 */
class SmsStatusReceiver : BroadcastReceiver() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onReceive(context: Context, intent: Intent) {
        // Missing extras fall back to lead id 0 and empty strings, so a row is still written.
        val leadId = intent.getIntExtra("lead_id", 0)
        val phone = intent.getStringExtra("phone") ?: ""
        val body = intent.getStringExtra("body") ?: ""
        val status = when (intent.action) {
            BroadcastSmsService.ACTION_SMS_SENT ->
                if (resultCode == Activity.RESULT_OK) "sent" else "failed"
            BroadcastSmsService.ACTION_SMS_DELIVERED ->
                if (resultCode == Activity.RESULT_OK) "delivered" else "failed"
            else -> return
        }
        // The insert runs in the background and onReceive returns without waiting for it.
        scope.launch {
            try {
                AppDatabase.get(context).smsDelivery().insert(
                    SmsDeliveryEntity(
                        leadId = leadId,
                        phone = phone,
                        body = body,
                        status = status
                    )
                )
            } catch (_: Exception) { }
        }
    }
}
