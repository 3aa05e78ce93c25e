// Stand-in for the backend.example REST API, for tests and local runs only: state records and JSON helpers of BackendStub.
package stubs

import com.google.gson.JsonObject
import java.time.Instant
import java.time.temporal.ChronoUnit

data class User(val name: String, val email: String, var password: String)

/** One call of POST leads/{id}/action. */
data class LoggedAction(val leadId: Int, val action: String, val at: String)

/** One item of POST actions/sync. */
data class SyncedAction(val leadId: Int, val actionType: String, val timestamp: String?)

data class Delivery(val id: Int, val leadId: Int, val phone: String?, val status: String, val body: String?, val sentAt: String?)

data class Template(val id: Int, var channel: String, var title: String, var subject: String?, var body: String, var updatedAt: String) {
    fun toJson() = mapOf("id" to id, "channel" to channel, "title" to title, "subject" to subject, "body" to body, "updated_at" to updatedAt)
}

/** A quick task; date is yyyy-MM-dd, time as the app sent it. */
data class Task(val id: Int, val title: String, val project: String?, val priority: String?, val date: String, val time: String?, var done: Boolean)

data class Checkout(val id: Int, val email: String, val plan: String, val createdAt: String)

data class Plan(val key: String, val name: String, val priceCents: Int, val intervalDays: Int) {
    fun toJson() = mapOf("key" to key, "name" to name, "price_cents" to priceCents,
        "price_eur" to "%d.%02d".format(priceCents / 100, priceCents % 100), "interval_days" to intervalDays)
}

/** Ends a request early with this status and JSON body. */
class HttpError(val status: Int, val body: Map<String, Any?>) : RuntimeException(body["message"]?.toString())

fun validation(errors: Map<String, String>) =
    HttpError(422, mapOf("message" to errors.values.first(), "errors" to errors.mapValues { listOf(it.value) }))

fun invalid(field: String, message: String) = validation(mapOf(field to message))

fun notFound(message: String = "Not found") = HttpError(404, mapOf("message" to message))

fun now(): String = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()

/** An ISO-8601 instant ("2026-01-05T09:00:00Z" or with an offset), or null. */
fun instant(text: String?): Instant? = text?.let { runCatching { Instant.parse(it) }.getOrNull() }

// Field readers: absent or JSON null gives null. A value of the wrong kind makes Gson throw, which
// BackendStub answers with 422.
fun JsonObject.text(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString
fun JsonObject.bool(key: String): Boolean? = get(key)?.takeUnless { it.isJsonNull }?.asBoolean
fun JsonObject.int(key: String): Int? = get(key)?.takeUnless { it.isJsonNull }?.asInt
fun JsonObject.list(key: String) = get(key)?.takeUnless { it.isJsonNull }?.asJsonArray?.toList()
fun JsonObject.filled(key: String) = !text(key).isNullOrBlank()
fun JsonObject.flag(key: String) = bool(key) == true
fun JsonObject.isOptedOut() = text("status") == "opt_out" || filled("opted_out_at")
