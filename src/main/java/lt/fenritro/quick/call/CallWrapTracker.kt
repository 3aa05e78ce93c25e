package lt.fenritro.quick.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat

/**
 * Watches phone-state changes while a lead's screen is open. When the call that was marked
 * outbound for that lead goes off-hook and then back to idle, [onCallEnded] gets the lead id,
 * once per call.
 */
class CallWrapTracker(
    private val context: Context,
    private val onCallEnded: (Int) -> Unit,
) : BroadcastReceiver() {
    private var leadId = 0
    private var offHook = false

    fun start(leadId: Int) {
        this.leadId = leadId
        ContextCompat.registerReceiver(
            context, this, IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED),
            ContextCompat.RECEIVER_EXPORTED,
        )
    }

    /** Unregistering twice throws, so a second stop is ignored. */
    fun stop() {
        runCatching { context.unregisterReceiver(this) }
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (outboundLeadId != leadId) return
        when (intent.getStringExtra(TelephonyManager.EXTRA_STATE)) {
            TelephonyManager.EXTRA_STATE_OFFHOOK -> offHook = true
            TelephonyManager.EXTRA_STATE_IDLE -> if (offHook) {
                offHook = false
                outboundLeadId = null
                onCallEnded(leadId)
            }
        }
    }

    companion object {
        @Volatile
        private var outboundLeadId: Int? = null

        /** Notes the lead being called, just before the dialer starts. */
        fun markOutbound(id: Int) {
            outboundLeadId = id
        }
    }
}
