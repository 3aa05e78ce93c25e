/*
 * Sends a queue of SMS messages one at a time, one every INTERVAL_MS, from a foreground service. A
 * caller builds the queue with queueJson and starts the service with ACTION_START plus an optional
 * subscription id. onStartCommand parses that JSON into the queue and posts the tick runnable on
 * the main-thread handler. Each tick sends the message at index, logs an 'sms' action for its lead
 * on a background thread, updates the notification and reposts itself until the queue is used up.
 * ACTION_STOP, also fired by the notification's action, clears running and removes pending ticks.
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

import kotlinx.coroutines.runBlocking

import lt.fenritro.quick.MainNavActivity
import lt.fenritro.quick.R
import lt.fenritro.quick.api.ApiClient
import lt.fenritro.quick.api.LeadActionRequest

import org.json.JSONArray
import org.json.JSONObject

/**
 * Eilės siuntimas su tickeriu: kas INTERVAL_MS siunčia vieną SMS iš sąrašo.
 */
class AutoSmsService : Service() {

    /**
     * Bound to the main looper, so tick runs on the same thread as onStartCommand, and both read
     * queue, index and running there.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var queue = mutableListOf<Pair<Int, String>>() // leadId to "phone\u0001body"
    /**
     * Position of the next entry to send; reset to 0 on every ACTION_START.
     */
    private var index = 0
    private var running = false
    /**
     * -1 selects SmsManager.getDefault() instead of a subscription-specific manager.
     */
    private var subscriptionId = -1

    private val tick = object : Runnable {
        override fun run() {
            // A tick already posted before running was cleared returns here without sending.
            if (!running) return
            if (index >= queue.size) {
                stopSelfSafe("Baigta: i\u0161si\u0173sta ${queue.size}")
                return
            }
            val (leadId, payload) = queue[index]
            val parts = payload.split('\u0001', limit = 2)
            val phone = parts.getOrNull(0) ?: ""
            val body = parts.getOrNull(1) ?: ""

            try {
                val smsManager = if (subscriptionId != -1)
                    SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
                else SmsManager.getDefault()

                // divideMessage splits a body too long for one SMS. One part goes through
                // sendTextMessage, several through sendMultipartTextMessage. No sent or delivery
                // intents are passed, so only exceptions thrown here are seen.
                val multipart = smsManager.divideMessage(body)
                if (multipart.size == 1) {
                    smsManager.sendTextMessage(phone, null, body, null, null)
                } else {
                    smsManager.sendMultipartTextMessage(phone, null, multipart, null, null)
                }

                // log 'sms' (fire-and-forget)
                Thread {
                    try {
                        // runBlocking on its own thread keeps the suspend API call off the main
                        // thread; any failure is dropped and does not touch the sending sequence.
                        runBlocking { ApiClient.service.logAction(leadId, LeadActionRequest("sms")) }
                    } catch (_: Exception) {}
                }.start()

                updateNotification("Siun\u010diama ${index + 1}/${queue.size}: $phone")
            } catch (e: Exception) {
                // A failed send only changes the notification text; index still advances below, so
                // the next entry is tried on the next tick.
                updateNotification("Klaida ${index + 1}: ${e.message}")
            }

            index++
            if (running && index < queue.size) {
                // With 3 entries, sends happen at 0 s, 30 s and 60 s, and the service stops right
                // after the third.
                handler.postDelayed(this, INTERVAL_MS)
            } else if (index >= queue.size) {
                stopSelfSafe("Baigta: ${queue.size} SMS")
            }
        }
    }

    /**
     * Null or unknown actions fall through to START_STICKY. A system restart delivers a null
     * intent to a new instance whose queue is empty, so nothing is sent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                subscriptionId = intent.getIntExtra(EXTRA_SUB_ID, -1)
                val json = intent.getStringExtra(EXTRA_QUEUE_JSON) ?: ""
                queue = parseQueue(json).toMutableList()
                index = 0
                // An empty or unparsable queue stops the service before startForeground is ever
                // called.
                if (queue.isEmpty()) { stopSelf(); return START_NOT_STICKY }
                running = true
                val notif = buildNotification("Paleista: 0/${queue.size}")
                // The data-sync type is passed only from Android Q on; older versions get 0.
                ServiceCompat.startForeground(
                    this, NOTIF_ID, notif,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
                )
                // Removing first means a repeated ACTION_START restarts from index 0 with a single
                // chain of ticks, not two.
                handler.removeCallbacks(tick)
                handler.post(tick)
            }
            ACTION_STOP -> {
                running = false
                handler.removeCallbacks(tick)
                // REMOVE takes the notification away, unlike the DETACH used when the queue
                // finishes.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Entries with a blank phone or body are skipped. A parse error, such as a missing id, ends
     * parsing and returns the entries read so far.
     */
    private fun parseQueue(json: String): List<Pair<Int, String>> {
        val out = mutableListOf<Pair<Int, String>>()
        try {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val id = o.getInt("id")
                val phone = o.optString("phone")
                val body = o.optString("sms_body")
                if (phone.isNotBlank() && body.isNotBlank()) out.add(id to "$phone\u0001$body")
            }
        } catch (_: Exception) {}
        return out
    }

    private fun stopSelfSafe(msg: String) {
        running = false
        handler.removeCallbacks(tick)
        updateNotification(msg)
        // DETACH leaves the final status just posted on screen after the service stops.
        stopForeground(STOP_FOREGROUND_DETACH)
        stopSelf()
    }

    private fun updateNotification(text: String) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIF_ID, buildNotification(text))
    }

    private fun buildNotification(text: String): Notification {
        val channelId = "auto_sms"
        val ch = NotificationChannel(channelId, "Auto SMS", NotificationManager.IMPORTANCE_LOW)
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(ch)

        val openIntent = PendingIntent.getActivity(
            this, 0, Intent(this, MainNavActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Request code 1 keeps this PendingIntent separate from the one that opens
        // MainNavActivity; the action delivers ACTION_STOP to onStartCommand.
        val stopIntent = PendingIntent.getService(
            this, 1,
            Intent(this, AutoSmsService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, channelId)
            .setContentTitle("Greitos · Auto SMS")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentIntent(openIntent)
            .addAction(0, "Stabdyti", stopIntent)
            .setOngoing(true)
            .build()
    }

    companion object {
        const val ACTION_START = "lt.fenritro.quick.AUTO_SMS_START"
        const val ACTION_STOP = "lt.fenritro.quick.AUTO_SMS_STOP"
        const val EXTRA_QUEUE_JSON = "queue_json"
        const val EXTRA_SUB_ID = "sub_id"
        const val INTERVAL_MS = 30_000L
        private const val NOTIF_ID = 4201

        /**
         * Writes the id, phone and sms_body fields that parseQueue reads; pass the result as
         * EXTRA_QUEUE_JSON with ACTION_START.
         */
        fun queueJson(items: List<Triple<Int, String, String>>): String {
            val arr = JSONArray()
            items.forEach { (id, phone, body) ->
                arr.put(JSONObject().put("id", id).put("phone", phone).put("sms_body", body))
            }
            return arr.toString()
        }
    }
}
