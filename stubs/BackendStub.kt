// Stand-in for the backend.example REST API (the app's /api/mobile/* routes), for tests and local runs only.
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.TreeMap
import java.util.TreeSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Serves the app's REST routes on 127.0.0.1 from state loaded from [seedFile]. Requests run one at a
 * time under this object's lock, so a test reading the state while calls are in flight should do it in
 * `synchronized(stub) { ... }`. Users are keyed by lower-case email, tokens map to that key, resetTokens
 * maps that key to the token forgot-password issued, leads are LeadDto-shaped JSON objects by id,
 * shortLinks maps lead id to code and clicks maps code to count.
 */
class BackendStub(private val seedFile: File = File("stubs/seed.json")) {
    val users: MutableMap<String, User> = LinkedHashMap()
    val tokens: MutableMap<String, String> = LinkedHashMap()
    val resetTokens: MutableMap<String, String> = LinkedHashMap()
    val leads: MutableMap<Int, JsonObject> = TreeMap()
    val deletedIds: MutableSet<Int> = TreeSet()
    val actions: MutableList<LoggedAction> = ArrayList()
    val syncedActions: MutableList<SyncedAction> = ArrayList()
    val deliveries: MutableList<Delivery> = ArrayList()
    val templates: MutableList<Template> = ArrayList()
    val tasks: MutableList<Task> = ArrayList()
    val checkouts: MutableList<Checkout> = ArrayList()
    val shortLinks: MutableMap<Int, String> = LinkedHashMap()
    val clicks: MutableMap<String, Int> = LinkedHashMap()
    val plans = listOf(Plan("free", "Nemokama", 0, 0), Plan("pro_month", "Pro mėnesiui", 1900, 30), Plan("pro_year", "Pro metams", 19000, 365))
    var paidPlan: String? = null
        private set
    var paidUntil: String? = null
        private set

    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val random = SecureRandom()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val routes = buildRoutes()

    val port: Int get() = server?.address?.port ?: error("BackendStub is not started")
    val baseUrl: String get() = "http://127.0.0.1:$port/api/"
    private val rootUrl get() = "http://127.0.0.1:$port"

    init {
        reset()
    }

    fun start(port: Int = 0): BackendStub {
        check(server == null) { "BackendStub is already started" }
        val pool = Executors.newFixedThreadPool(4).also { executor = it }
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).apply {
            createContext("/", ::respond)
            setExecutor(pool)
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** Reloads the seed file; tokens, logs, short links, checkouts and the paid plan are cleared. */
    @Synchronized
    fun reset() {
        val seed = seedFile.reader(Charsets.UTF_8).use { gson.fromJson(it, JsonObject::class.java) }
        listOf(users, tokens, resetTokens, leads, shortLinks, clicks).forEach { it.clear() }
        listOf(deletedIds, actions, syncedActions, deliveries, templates, tasks, checkouts).forEach { it.clear() }
        paidPlan = null
        paidUntil = null
        for (u in seed.list("users").orEmpty().map { it.asJsonObject }) {
            users[u.text("email")!!.lowercase()] = User(u.text("name")!!, u.text("email")!!, u.text("password")!!)
        }
        for (lead in seed.list("leads").orEmpty().map { it.asJsonObject.deepCopy() }) {
            lead.addProperty("has_phone", lead.filled("phone"))
            lead.addProperty("has_email", lead.filled("email"))
            if (!lead.filled("updated_at")) lead.addProperty("updated_at", now())
            leads[lead.int("id")!!] = lead
        }
        seed.list("deleted_ids").orEmpty().forEach { deletedIds += it.asInt }
        for (t in seed.list("templates").orEmpty().map { it.asJsonObject }) {
            templates += Template(t.int("id")!!, t.text("channel")!!, t.text("title")!!, t.text("subject"), t.text("body")!!, t.text("updated_at") ?: now())
        }
        for (t in seed.list("tasks").orEmpty().map { it.asJsonObject }) {
            tasks += Task(t.int("id")!!, t.text("title")!!, t.text("project"), t.text("priority"), t.text("date")!!, t.text("time"), t.flag("done"))
        }
    }

    /** Logs in as a successful mobile/login does and returns the new token; null if the credentials are wrong. */
    @Synchronized
    fun tokenFor(email: String, password: String): String? {
        val key = email.trim().lowercase()
        if (users[key]?.password != password) return null
        return ByteArray(20).also(random::nextBytes).joinToString("") { "%02x".format(it) }.also { tokens[it] = key }
    }

    /** Test-only: the one way to a paid plan; paid until now plus the plan's interval. */
    @Synchronized
    fun markPaid(plan: String) {
        val found = plans.firstOrNull { it.key == plan && it.priceCents > 0 } ?: throw IllegalArgumentException("No paid plan $plan")
        paidPlan = found.key
        paidUntil = Instant.now().plus(found.intervalDays.toLong(), ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString()
    }

    // --- HTTP plumbing ---

    /** One request: path parameters, query, JSON body, and the caller's token and user key (null on open routes). */
    private class Call(val params: List<String>, val query: Map<String, String>, val body: JsonObject, val token: String?, val email: String?) {
        val id: Int get() = params[0].toIntOrNull() ?: throw notFound()
        fun param(key: String) = query[key]?.takeIf { it.isNotBlank() }
        fun intParam(key: String, default: Int) = param(key)?.let { it.toIntOrNull() ?: throw invalid(key, "$key must be a number") } ?: default
        /** True when the query leaves [key] out or gives the lead's own value. */
        fun allows(lead: JsonObject, key: String) = param(key).let { it == null || it == lead.text(key) }
    }

    private class Route(val method: String, val pattern: Regex, val open: Boolean, val handler: (Call) -> Any)

    private class Reply(val status: Int, val body: String, val type: String = JSON, val location: String? = null)

    private fun respond(exchange: HttpExchange) {
        val reply = try {
            val bodyText = exchange.requestBody.use { String(it.readAllBytes(), Charsets.UTF_8) }
            val uri = exchange.requestURI
            synchronized(this) {
                dispatch(exchange.requestMethod, uri.path.removePrefix("/"), uri.rawQuery, exchange.requestHeaders.getFirst("Authorization"), bodyText)
            }
        } catch (e: HttpError) {
            Reply(e.status, gson.toJson(e.body))
        } catch (e: Exception) {
            Reply(500, gson.toJson(mapOf("message" to e.toString())))
        }
        val bytes = reply.body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", reply.type)
        reply.location?.let { exchange.responseHeaders.add("Location", it) }
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    private fun dispatch(method: String, path: String, rawQuery: String?, authorization: String?, bodyText: String): Reply {
        for (route in routes) {
            val match = route.pattern.matchEntire(path) ?: continue
            if (route.method != method) continue
            val token = if (route.open) null else authorization?.removePrefix("Bearer ")?.trim()
            val email = token?.let { tokens[it] }
            if (!route.open && email == null) throw HttpError(401, mapOf("message" to "Unauthenticated."))
            val query = rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val pair = it.split('=', limit = 2)
                URLDecoder.decode(pair[0], Charsets.UTF_8) to URLDecoder.decode(pair.getOrElse(1) { "" }, Charsets.UTF_8)
            }
            val result = try {
                val body = if (bodyText.isBlank()) JsonObject() else JsonParser.parseString(bodyText).asJsonObject
                route.handler(Call(match.groupValues.drop(1), query, body, token, email))
            } catch (e: HttpError) {
                throw e
            } catch (e: RuntimeException) {
                // Unparsable bodies and fields of the wrong kind surface as these Gson and conversion exceptions.
                val badJson = e is JsonParseException || e is IllegalStateException || e is IllegalArgumentException || e is UnsupportedOperationException
                throw if (badJson) HttpError(422, mapOf("message" to "Invalid JSON")) else e
            }
            return result as? Reply ?: Reply(200, gson.toJson(result))
        }
        throw notFound()
    }

    private fun html(title: String, text: String) = Reply(200,
        "<!doctype html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body><h1>$title</h1><p>$text</p></body></html>",
        "text/html; charset=utf-8")

    private fun buildRoutes(): List<Route> {
        fun route(method: String, path: String, open: Boolean = false, handler: (Call) -> Any) =
            Route(method, Regex(path.replace("{id}", "(\\d+)").replace("{code}", "([A-Za-z0-9]+)")), open, handler)
        val m = "api/mobile"
        val e = "$m/engine"
        return listOf(
            route("POST", "$m/login", open = true, ::login),
            route("POST", "$m/logout") { c -> tokens.remove(c.token); mapOf("success" to true) },
            route("GET", "$m/user") { c -> userJson(c.email!!, null) },
            route("POST", "$m/forgot-password", open = true, ::forgotPassword),
            route("POST", "$m/reset-password", open = true, ::resetPassword),
            route("POST", "$m/change-password", handler = ::changePassword),
            route("GET", "$e/sync", handler = ::sync),
            route("GET", "$e/leads/{id}") { c -> mapOf("success" to true, "lead" to lead(c.id)) },
            route("PATCH", "$e/leads/{id}/outreach") { c -> mapOf("success" to true, "lead" to applyEdits(lead(c.id), c.body)) },
            route("POST", "$e/leads/{id}/action", handler = ::logAction),
            route("POST", "$e/leads/select", handler = ::bulkSelect),
            route("POST", "$e/leads/push", handler = ::push),
            route("POST", "$e/leads/{id}/opt-out", handler = ::optOut),
            route("GET", "$e/follow-ups", handler = ::followUps),
            route("GET", "$e/meta") { meta() },
            route("GET", "$e/stats") { stats() },
            route("GET", "$e/roi") { roi() },
            route("GET", "$e/auto-sms-candidates", handler = ::candidates),
            route("POST", "$e/leads/{id}/short-link") { c -> shortLink(lead(c.id)).let { mapOf("success" to true, "short_url" to it, "code" to shortLinks[c.id]) } },
            route("POST", "$e/sms/generate", handler = ::generateSms),
            route("POST", "$e/sms/delivery", handler = ::smsDelivery),
            route("POST", "$e/actions/sync", handler = ::syncActions),
            route("GET", "$e/templates") { mapOf("templates" to templates.map { it.toJson() }) },
            route("POST", "$e/templates", handler = ::storeTemplate),
            route("GET", "$m/billing/status") { billingStatus() },
            route("POST", "$m/billing/checkout", handler = ::checkout),
            route("GET", "$m/quick/uzduotys") { c -> mapOf("tasks" to tasks.sortedByDescending { it.id }.take(c.intParam("limit", 10).coerceAtLeast(0)).map(::taskJson)) },
            route("POST", "$m/quick/issaugoti", handler = ::saveTask),
            route("POST", "$m/quick/uzduotis/{id}/perjungti", handler = ::toggleTask),
            route("GET", "s/{code}", open = true, ::followShortLink),
            route("GET", "pay/{id}", open = true) { c ->
                val checkout = checkouts.firstOrNull { it.id == c.id } ?: throw notFound()
                html("Stand-in payment page", "Checkout ${checkout.id}, plan ${checkout.plan}. This stands in for the payment provider: nothing is charged and the plan does not change.")
            },
        )
    }

    // --- Account ---

    private fun userJson(email: String, token: String?): Map<String, Any?> {
        val user = users.getValue(email)
        return mapOf("success" to true, "token" to token, "user" to mapOf("name" to user.name, "email" to user.email))
    }

    private fun login(c: Call): Any {
        val email = c.body.text("email")?.trim().orEmpty()
        val password = c.body.text("password").orEmpty()
        val errors = LinkedHashMap<String, String>()
        if (email.isEmpty()) errors["email"] = "Įveskite el. pašto adresą"
        if (password.isEmpty()) errors["password"] = "Įveskite slaptažodį"
        if (errors.isNotEmpty()) throw validation(errors)
        val token = tokenFor(email, password) ?: throw HttpError(401, mapOf("message" to "Neteisingi prisijungimo duomenys"))
        return userJson(tokens.getValue(token), token)
    }

    private fun forgotPassword(c: Call): Any {
        val key = c.body.text("email")?.trim().orEmpty().lowercase()
        if (key.isEmpty()) throw invalid("email", "Įveskite el. pašto adresą")
        val user = users[key] ?: throw invalid("email", "Paskyra su šiuo el. paštu nerasta")
        resetTokens[key] = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        return mapOf("success" to true, "message" to "Slaptažodžio atkūrimo nuoroda išsiųsta į ${user.email}")
    }

    private fun resetPassword(c: Call): Any {
        val key = c.body.text("email")?.trim().orEmpty().lowercase()
        val user = users[key]
        if (user == null || resetTokens[key] == null || resetTokens[key] != c.body.text("token")) throw invalid("email", "Atkūrimo nuoroda netinkama")
        user.password = newPassword(c.body)
        resetTokens.remove(key)
        return mapOf("success" to true, "message" to "Slaptažodis atkurtas")
    }

    private fun changePassword(c: Call): Any {
        val user = users.getValue(c.email!!)
        if (c.body.text("current_password") != user.password) throw invalid("current_password", "Dabartinis slaptažodis neteisingas")
        user.password = newPassword(c.body)
        return mapOf("success" to true, "message" to "Slaptažodis pakeistas")
    }

    private fun newPassword(body: JsonObject): String {
        val password = body.text("password").orEmpty()
        if (password.length < 8) throw invalid("password", "Slaptažodis turi būti bent 8 simbolių")
        if (password != body.text("password_confirmation")) throw invalid("password", "Slaptažodžiai nesutampa")
        return password
    }

    // --- Leads ---

    private fun lead(id: Int) = leads[id] ?: throw notFound("Lead not found")

    private fun sync(c: Call): Any {
        val page = c.intParam("page", 1).coerceAtLeast(1)
        val perPage = c.intParam("per_page", 200).coerceIn(1, 1000)
        val since = c.param("since")?.let { instant(it) ?: throw invalid("since", "since must be an ISO-8601 time") }
        val matching = leads.values.filter { lead ->
            (since == null || instant(lead.text("updated_at"))?.isAfter(since) == true) &&
                c.allows(lead, "city") && c.allows(lead, "category") && (c.param("with_phone") != "1" || lead.filled("phone"))
        }
        val lastPage = maxOf(1, (matching.size + perPage - 1) / perPage)
        val data = matching.drop((minOf(page, lastPage + 1) - 1) * perPage).take(perPage)
        val meta = mapOf("current_page" to page, "last_page" to lastPage, "total" to matching.size, "per_page" to perPage,
            "synced_at" to now(), "deleted_ids" to deletedIds.toList())
        return mapOf("data" to data, "meta" to meta)
    }

    /** Applies the editable fields that [body] gives non-null; an explicit null outreach_channel clears the channel. */
    private fun applyEdits(lead: JsonObject, body: JsonObject): JsonObject {
        val channel = body.text("outreach_channel")?.lowercase()
        if (channel != null && channel !in CHANNELS) throw invalid("outreach_channel", "outreach_channel must be one of $CHANNELS")
        val selected = body.bool("selected_for_auto")
        EDITABLE.mapNotNull { key -> body.text(key)?.let { key to it } }.forEach { (key, value) -> lead.addProperty(key, value) }
        selected?.let { lead.addProperty("selected_for_auto", it) }
        if (body.has("outreach_channel")) setChannel(lead, channel)
        lead.addProperty("updated_at", now())
        return lead
    }

    private fun setChannel(lead: JsonObject, channel: String?) {
        lead.addProperty("outreach_channel", channel)
        lead.addProperty("auto_sms", channel == "sms" || channel == "both")
        lead.addProperty("auto_email", channel == "email" || channel == "both")
        lead.addProperty("outreach_skip", channel == "none")
    }

    private fun logAction(c: Call): Any {
        val lead = lead(c.id)
        val action = c.body.text("action")?.trim().orEmpty()
        if (action.isEmpty()) throw invalid("action", "Nurodykite veiksmą")
        val at = now()
        STAMPS[action.lowercase()]?.let { lead.addProperty(it, at) }
        if (!lead.filled("contacted_at")) lead.addProperty("contacted_at", at)
        lead.addProperty("updated_at", at)
        actions += LoggedAction(c.id, action, at)
        return mapOf("success" to true, "lead" to lead, "at" to at)
    }

    private fun bulkSelect(c: Call): Any {
        val selected = c.body.bool("selected") ?: throw invalid("selected", "Nurodykite selected")
        val ids = c.body.list("ids")?.map { it.asInt }?.toSet()
        val all = c.body.flag("all")
        val city = c.body.text("city")?.takeIf { it.isNotBlank() }
        val category = c.body.text("category")?.takeIf { it.isNotBlank() }
        if (!all && ids == null && city == null && category == null) throw invalid("ids", "Nurodykite ids, all, city arba category")
        val at = now()
        var updated = 0
        for ((id, lead) in leads) {
            val matches = all || (ids?.contains(id) ?: ((city == null || lead.text("city") == city) && (category == null || lead.text("category") == category)))
            val target = if (matches) selected else if (c.body.flag("clear_others")) false else continue
            if (matches) updated++
            if (lead.flag("selected_for_auto") != target) {
                lead.addProperty("selected_for_auto", target)
                lead.addProperty("updated_at", at)
            }
        }
        return mapOf("success" to true, "updated" to updated, "selected_total" to leads.values.count { it.flag("selected_for_auto") })
    }

    /** Applies each item unless the server copy changed after the item's client_updated_at; unknown ids are skipped. */
    private fun push(c: Call): Any {
        val items = c.body.list("leads")?.map { it.asJsonObject } ?: throw invalid("leads", "Nurodykite leads")
        val accepted = ArrayList<JsonObject>()
        val conflicts = ArrayList<JsonObject>()
        for (item in items) {
            val lead = leads[item.int("id")] ?: continue
            val client = instant(item.text("client_updated_at"))
            if (client != null && instant(lead.text("updated_at"))?.isAfter(client) == true) conflicts += lead.deepCopy()
            else accepted += applyEdits(lead, item).deepCopy()
        }
        return mapOf("success" to true, "accepted" to accepted, "conflicts" to conflicts)
    }

    private fun optOut(c: Call): Any {
        val lead = lead(c.id)
        val at = now()
        lead.addProperty("status", "opt_out")
        setChannel(lead, "none")
        lead.addProperty("selected_for_auto", false)
        lead.addProperty("opted_out_at", at)
        c.body.text("reason")?.let { lead.addProperty("opt_out_reason", it) }
        lead.addProperty("updated_at", at)
        return mapOf("success" to true, "lead" to lead)
    }

    private fun followUps(c: Call): Any {
        val today = LocalDate.now().toString()
        val due = leads.values.filter { it.filled("next_follow_up_at") && it.text("next_follow_up_at")!!.take(10) <= today && !it.isOptedOut() }
            .sortedBy { it.text("next_follow_up_at") }
        return mapOf("follow_ups" to due, "total" to due.size)
    }

    /** Selected for auto SMS, with a phone and an SMS body, and not opted out. */
    private fun smsReady(lead: JsonObject) = lead.flag("selected_for_auto") && lead.filled("phone") && lead.filled("sms_body") && !lead.isOptedOut()

    private fun meta(): Any {
        fun distinct(key: String) = leads.values.mapNotNull { it.text(key)?.takeIf(String::isNotBlank) }.distinct().sorted()
        return mapOf("cities" to distinct("city"), "categories" to distinct("category"), "sources" to distinct("source"),
            "total" to leads.size, "with_phone" to leads.values.count { it.filled("phone") },
            "with_email" to leads.values.count { it.filled("email") }, "auto_sms_ready" to leads.values.count(::smsReady))
    }

    private fun stats() = mapOf("leads_total" to leads.size, "leads_hot" to leads.values.count { it.text("priority") == "hot" },
        "with_phone" to leads.values.count { it.filled("phone") }, "sms_queued" to leads.values.count(::smsReady))

    private fun roi(): Any {
        val sent = deliveries.count { it.status == "sent" || it.status == "delivered" } + actions.count { it.action.equals("sms", ignoreCase = true) }
        return mapOf("leads_total" to leads.size, "leads_contacted" to leads.values.count { it.filled("contacted_at") },
            "leads_interested" to leads.values.count { it.text("status") == "interested" },
            "leads_converted" to leads.values.count { it.filled("converted_at") || it.text("status") == "converted" },
            "leads_opt_out" to leads.values.count { it.isOptedOut() }, "sms_sent" to sent,
            "sms_delivered" to deliveries.count { it.status == "delivered" }, "shortlink_clicks" to clicks.values.sum())
    }

    /** Modes city and category need their parameter; both parameters also narrow the other modes. */
    private fun candidates(c: Call): Any {
        val mode = c.param("mode") ?: "selected"
        if (mode !in MODES) throw invalid("mode", "mode must be one of $MODES")
        if ((mode == "city" || mode == "category") && c.param(mode) == null) throw invalid(mode, "$mode is required for mode $mode")
        val matching = leads.values.filter { lead ->
            lead.filled("phone") && !lead.isOptedOut() && (c.query["require_sms_body"] != "1" || lead.filled("sms_body")) &&
                (mode != "selected" || lead.flag("selected_for_auto")) && (mode != "auto" || lead.flag("auto_sms")) &&
                c.allows(lead, "city") && c.allows(lead, "category")
        }
        val list = matching.take(c.intParam("limit", 500).coerceAtLeast(0)).map { lead ->
            mapOf("id" to lead.int("id")) + listOf("business_name", "phone", "sms_body", "city", "category").associateWith { lead.text(it) }
        }
        return mapOf("candidates" to list, "total" to matching.size, "interval_seconds" to 30)
    }

    // --- SMS and short links ---

    /** The lead's short URL; its code is made once and kept. */
    private fun shortLink(lead: JsonObject): String {
        val code = shortLinks.getOrPut(lead.int("id")!!) {
            generateSequence { (1..6).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("") }.first { it !in shortLinks.values }
        }
        return "$rootUrl/s/$code"
    }

    private fun followShortLink(c: Call): Any {
        val code = c.params[0]
        val leadId = shortLinks.entries.firstOrNull { it.value == code }?.key ?: throw notFound()
        clicks.merge(code, 1, Int::plus)
        val site = leads[leadId]?.text("website")
        return if (site.isNullOrBlank()) html("Stand-in short link", "Lead $leadId has no website.") else Reply(302, "", location = site)
    }

    private fun generateSms(c: Call): Any {
        val lead = lead(c.body.int("lead_id") ?: throw invalid("lead_id", "Nurodykite lead_id"))
        val url = shortLink(lead)
        val greeting = lead.text("contact_name")?.takeIf { it.isNotBlank() }?.let { "Sveiki, $it!" } ?: "Sveiki!"
        val place = listOfNotNull(lead.text("category"), lead.text("city")).joinToString(", ")
        val body = "$greeting ${lead.text("business_name") ?: "Jūsų verslas"} ($place) galėtų priimti registracijas internetu. Plačiau: $url"
        return mapOf("success" to true, "body" to body, "short_url" to url)
    }

    private fun smsDelivery(c: Call): Any {
        val leadId = c.body.int("lead_id") ?: throw invalid("lead_id", "Nurodykite lead_id")
        val status = c.body.text("status")?.trim().orEmpty().ifEmpty { throw invalid("status", "Nurodykite status") }
        val delivery = Delivery(deliveries.size + 1, leadId, c.body.text("phone"), status, c.body.text("body"), c.body.text("sent_at"))
        deliveries += delivery
        return mapOf("success" to true, "message_id" to delivery.id)
    }

    /** Records each item with a lead_id and an action_type; others are skipped. */
    private fun syncActions(c: Call): Any {
        val items = c.body.list("actions")?.map { it.asJsonObject } ?: throw invalid("actions", "Nurodykite actions")
        val valid = items.filter { it.int("lead_id") != null && it.filled("action_type") }
        valid.forEach { syncedActions += SyncedAction(it.int("lead_id")!!, it.text("action_type")!!, it.text("timestamp")) }
        return mapOf("success" to true, "synced" to valid.size)
    }

    // --- Templates ---

    private fun storeTemplate(c: Call): Any {
        val (channel, title, body) = listOf("channel", "title", "body").map { c.body.text(it)?.trim().orEmpty() }
        val errors = LinkedHashMap<String, String>()
        if (channel.isEmpty()) errors["channel"] = "Nurodykite kanalą"
        if (title.isEmpty()) errors["title"] = "Nurodykite pavadinimą"
        if (body.isEmpty()) errors["body"] = "Nurodykite tekstą"
        if (errors.isNotEmpty()) throw validation(errors)
        val id = c.body.int("id")
        val template = if (id == null) Template(templates.maxOfOrNull { it.id }?.plus(1) ?: 1, channel, title, null, body, "").also { templates += it }
        else templates.firstOrNull { it.id == id } ?: throw notFound("Template not found")
        template.apply { this.channel = channel; this.title = title; subject = c.body.text("subject"); this.body = body; updatedAt = now() }
        return mapOf("success" to true, "template" to template.toJson())
    }

    // --- Billing ---

    private fun billingStatus(): Any {
        val active = instant(paidUntil)?.isAfter(Instant.now()) == true
        val plan = plans.first { it.key == (if (active) paidPlan else "free") }
        return mapOf("success" to true, "plan" to plan.key, "plan_name" to plan.name, "expires_at" to paidUntil, "is_active" to active,
            "billing_enabled" to true, "beta_free" to false, "available_plans" to plans.map { it.toJson() })
    }

    /** Records the checkout only: nothing here makes the plan paid (see [markPaid]). */
    private fun checkout(c: Call): Any {
        val key = c.body.text("plan")?.trim().orEmpty()
        if (plans.none { it.key == key && it.priceCents > 0 }) return mapOf("success" to false, "error" to "Planas „$key“ negalimas")
        val checkout = Checkout(checkouts.size + 1, c.email!!, key, now())
        checkouts += checkout
        return mapOf("success" to true, "redirect_url" to "$rootUrl/pay/${checkout.id}")
    }

    // --- Quick tasks ---

    private fun taskJson(task: Task): Map<String, Any?> {
        val today = LocalDate.now()
        val label = when (task.date) {
            today.toString() -> "Šiandien"
            today.plusDays(1).toString() -> "Rytoj"
            today.minusDays(1).toString() -> "Vakar"
            else -> task.date
        }
        return mapOf("id" to task.id, "title" to task.title, "status" to if (task.done) "done" else "open", "date" to task.date,
            "date_label" to listOfNotNull(label, task.time).joinToString(" "), "done" to task.done)
    }

    private fun taskReply(task: Task?, message: String?, error: String? = null) =
        mapOf("success" to (task != null), "message" to message, "error" to error, "task" to task?.let(::taskJson))

    private fun saveTask(c: Call): Any {
        val title = c.body.text("tekstas")?.trim().orEmpty()
        if (title.isEmpty()) throw HttpError(422, taskReply(null, null, "Įveskite užduoties tekstą"))
        val date = c.body.text("data")?.takeIf { it.isNotBlank() } ?: LocalDate.now().toString()
        val task = Task((tasks.maxOfOrNull { it.id } ?: 0) + 1, title, c.body.text("projektas"), c.body.text("prioritetas"), date,
            c.body.text("laikas")?.takeIf { it.isNotBlank() }, false)
        tasks += task
        return taskReply(task, "Užduotis išsaugota")
    }

    private fun toggleTask(c: Call): Any {
        val task = tasks.firstOrNull { it.id == c.params[0].toIntOrNull() } ?: throw HttpError(404, taskReply(null, null, "Užduotis nerasta"))
        task.done = !task.done
        return taskReply(task, if (task.done) "Užduotis atlikta" else "Užduotis vėl atidaryta")
    }

    private companion object {
        const val JSON = "application/json; charset=utf-8"
        const val CODE_CHARS = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val CHANNELS = listOf("sms", "email", "both", "none")
        val MODES = listOf("selected", "all", "city", "category", "auto")
        val STAMPS = mapOf("call" to "last_call_at", "sms" to "last_sms_action_at", "email" to "last_email_action_at")
        val EDITABLE = listOf("sms_body", "email_body", "contact_name", "working_hours", "send_window_from", "send_window_to",
            "notes", "status", "next_follow_up_at", "client_updated_at")
    }
}

/** Starts the stand-in on args[0] or 8089 and prints its base URL. */
fun main(args: Array<String>) {
    val stub = BackendStub().start(args.firstOrNull()?.toIntOrNull() ?: 8089)
    println(stub.baseUrl)
}
