/*
 * Runs a foreground service that sends a queue of text messages one at a time, spaced by
 * randomized delays on a main-thread Handler. An ACTION_START intent carries the queue as JSON
 * (written by queueJson, read by parse) plus an optional subscription id, and the self-reposting
 * tick Runnable walks the queue through the shared index. Every 50 messages it halts until
 * ACTION_RESUME arrives. Each send attaches sent and delivered PendingIntents whose broadcasts
 * carry the lead id, phone and body, while the ongoing notification shows progress and offers a
 * stop action.
 */
package lt.fenritro.quick.sms

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.telephony.SmsManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import kotlin.random.Random
import lt.fenritro.quick.MainNavActivity
import lt.fenritro.quick.R
import org.json.JSONArray
import org.json.JSONObject

class BroadcastSmsService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * All of this state is read and written on the main thread only, by onStartCommand and by tick
     * running on the main-looper handler, so no locking is used.
     */
    private var queue: MutableList<Item> = mutableListOf()
    private var index = 0
    private var running = false
    private var awaitingResume = false
    private var pausedAt = 0
    /**
     * -1 selects the default SmsManager instead of a specific SIM subscription.
     */
    private var subscriptionId: Int = -1

    override fun onBind(intent: Intent?): IBinder? = null

    data class Item(val leadId: Int, val phone: String, val body: String)

    private val tick = object : Runnable {
        override fun run() {
            // A tick still queued after a stop, or one that runs while paused, returns without
            // reposting, and that ends the chain.
            if (!running || awaitingResume) return
            if (index >= queue.size) {
                finish("Baigta: ${queue.size} SMS")
                return
            }
            // Every 50 messages the broadcast pauses until the user resumes it from the app
            if (index > 0 && index % 50 == 0 && index != pausedAt) {
                // With index 50 and pausedAt 0 this pauses; after resume index is still 50 and
                // equals pausedAt, so item 50 is sent and the next pause falls at 100.
                awaitingResume = true
                pausedAt = index
                updateNotif("Pristabdyta po $index SMS — atidarykite app ir tęskite")
                sendBroadcast(Intent(ACTION_PAUSE_PROMPT).setPackage(packageName).putExtra("sent", index))
                // tick is not reposted here, so only ACTION_RESUME restarts sending.
                return
            }
            val item = queue[index]
            try {
                val mgr = if (subscriptionId != -1) SmsManager.getSmsManagerForSubscriptionId(subscriptionId) else SmsManager.getDefault()
                // The request codes index and 100000+index keep each message's two PendingIntents
                // distinct, because intents that differ only in extras match each other and
                // FLAG_UPDATE_CURRENT would overwrite the earlier extras.
                val sentPi = PendingIntent.getBroadcast(
                    this@BroadcastSmsService, index,
                    Intent(ACTION_SMS_SENT).setPackage(packageName).putExtra("lead_id", item.leadId).putExtra("phone", item.phone).putExtra("body", item.body),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                val deliPi = PendingIntent.getBroadcast(
                    this@BroadcastSmsService, 100000 + index,
                    Intent(ACTION_SMS_DELIVERED).setPackage(packageName).putExtra("lead_id", item.leadId).putExtra("phone", item.phone).putExtra("body", item.body),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                @Suppress("DEPRECATION")
                val parts = mgr.divideMessage(item.body)
                if (parts.size == 1) {
                    mgr.sendTextMessage(item.phone, null, item.body, sentPi, deliPi)
                } else {
                    val n = parts.size
                    // Every part shares one PendingIntent, so the status receiver gets one
                    // broadcast per part, all with the same lead id and body.
                    val sentList = ArrayList<PendingIntent>(n).apply { repeat(n) { add(sentPi) } }
                    val deliList = ArrayList<PendingIntent>(n).apply { repeat(n) { add(deliPi) } }
                    mgr.sendMultipartTextMessage(item.phone, null, parts, sentList, deliList)
                }
                updateNotif("Siunčiama ${index + 1}/${queue.size}: ${item.phone}")
            } catch (e: Exception) {
                // The failure is only shown in the notification; index still advances below, so
                // the item is skipped, not retried.
                updateNotif("Klaida ${index + 1}: ${e.message}")
            }
            index++
            if (running && !awaitingResume && index < queue.size) {
                // nextLong's upper bound is exclusive, so the delay is 30000 plus 0 to 15000 ms,
                // giving 30 to 45 seconds.
                handler.postDelayed(this, BASE_MS + Random.nextLong(0, JITTER_MS + 1))
            } else if (index >= queue.size) {
                // This finishes straight after the last send instead of waiting out one more
                // delay.
                finish("Baigta: ${queue.size} SMS")
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // START resets all progress, even when a broadcast is already running.
                subscriptionId = intent.getIntExtra(EXTRA_SUB_ID, -1)
                // A missing extra becomes an empty string, which parse turns into an empty list,
                // so the service stops.
                val json = intent.getStringExtra(EXTRA_QUEUE) ?: ""
                queue = parse(json).toMutableList()
                index = 0
                awaitingResume = false
                pausedAt = 0
                if (queue.isEmpty()) {
                    stopSelf()
                    return START_NOT_STICKY
                }
                running = true
                ServiceCompat.startForeground(
                    this, NOTIF, buildNotif("Paleista 0/${queue.size}"),
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
                )
                // Clearing pending ticks first keeps a repeated START from leaving two tick chains
                // running side by side.
                handler.removeCallbacks(tick)
                handler.post(tick)
            }
            ACTION_RESUME -> {
                // RESUME is ignored unless the service is paused at a 50-message boundary.
                if (awaitingResume) { awaitingResume = false; running = true; handler.post(tick) }
            }
            ACTION_STOP -> { running = false; handler.removeCallbacks(tick); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf() }
        }
        // If the system recreates the service with a null intent, no branch matches and the fresh
        // empty queue sends nothing.
        return START_STICKY
    }

    /**
     * Items with a blank phone or body are dropped; an exception, such as unparsable JSON or a
     * missing id, ends parsing and keeps only the items read before it.
     */
    private fun parse(json: String): List<Item> {
        val out = mutableListOf<Item>()
        try {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val phone = o.optString("phone")
                val body = o.optString("body")
                if (phone.isNotBlank() && body.isNotBlank()) out += Item(o.getInt("id"), phone, body)
            }
        } catch (_: Exception) { }
        return out
    }

    private fun finish(msg: String) {
        running = false
        handler.removeCallbacks(tick)
        updateNotif(msg)
        // DETACH leaves the final status just posted on screen after the service stops.
        stopForeground(STOP_FOREGROUND_DETACH)
        stopSelf()
    }

    private fun updateNotif(text: String) {
        val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mgr.notify(NOTIF, buildNotif(text))
    }

    private fun buildNotif(text: String): Notification {
        val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is registered on every build; repeating the call with the same id does not
        // add a second channel.
        mgr.createNotificationChannel(NotificationChannel(CHANNEL, "Auto SMS Broadcast", NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(this, 0, Intent(this, MainNavActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The stop action sends ACTION_STOP back through onStartCommand.
        val stop = PendingIntent.getService(this, 1, Intent(this, BroadcastSmsService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, CHANNEL)
            .setContentTitle("Žvalgas · Auto SMS")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentIntent(open)
            .addAction(0, "Stabdyti", stop)
            .setOngoing(true)
            .build()
    }

    companion object {
        const val ACTION_START = "lt.fenritro.quick.BCAST_START"
        const val ACTION_STOP = "lt.fenritro.quick.BCAST_STOP"
        const val ACTION_RESUME = "lt.fenritro.quick.BCAST_RESUME"
        const val ACTION_PAUSE_PROMPT = "lt.fenritro.quick.BCAST_PAUSE"
        const val ACTION_SMS_SENT = "lt.fenritro.quick.SMS_SENT"
        const val ACTION_SMS_DELIVERED = "lt.fenritro.quick.SMS_DELIVERED"
        const val EXTRA_QUEUE = "queue"
        const val EXTRA_SUB_ID = "sub_id"
        const val BASE_MS = 30_000L
        const val JITTER_MS = 15_000L
        private const val CHANNEL = "broadcast_sms"
        private const val NOTIF = 4301
        /**
         * Produces the JSON array of id, phone and body objects that parse expects in EXTRA_QUEUE.
         */
        fun queueJson(items: List<Triple<Int, String, String>>): String {
            val arr = JSONArray()
            for ((id, phone, body) in items) arr.put(JSONObject().put("id", id).put("phone", phone).put("body", body))
            return arr.toString()
        }
    }
}
