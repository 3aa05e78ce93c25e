package lt.fenritro.quick.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import lt.fenritro.quick.api.ApiClient
import lt.fenritro.quick.api.LeadDto

/**
 * Lokalus leadų indeksas su paprasta paieška.
 *
 * - Visi leadai laikomi atmintyje (ConcurrentHashMap) ir dumpinami į
 *   JSON failą programos kataloge (Gson).
 * - Search yra substring match (case-insensitive).
 */
class LeadStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("zvalgas_leads", Context.MODE_PRIVATE)
    private val file: File = File(context.filesDir, "zvalgas_leads.json")
    private val gson = Gson()
    private val map = ConcurrentHashMap<Int, LeadDto>()

    var lastSyncedAt: String?
        get() = prefs.getString("synced_at", null)
        set(value) { prefs.edit().putString("synced_at", value).apply() }

    init { loadFromDisk() }

    @Synchronized
    private fun loadFromDisk() {
        if (!file.exists()) return
        try {
            // A TypeToken keeps the List element type, which Gson could not otherwise see at
            // runtime.
            val type = object : TypeToken<List<LeadDto>>() {}.type
            val list: List<LeadDto> = gson.fromJson(file.readText(), type) ?: emptyList()
            // The map is cleared only after parsing succeeds, so a corrupt file leaves the current
            // entries untouched.
            map.clear()
            for (l in list) map[l.id] = l
        } catch (e: Exception) {
            // unreadable file: keep the current in-memory state
        }
    }

    /** A failed write (a full disk, say) reaches the caller, which reports it. */
    @Synchronized
    fun saveToDisk() {
        val json = gson.toJson(map.values.toList())
        file.writeText(json)
    }

    fun count(): Int = map.size

    /**
     * Leads without a name sort as an empty string, so they come first.
     */
    fun all(): List<LeadDto> = map.values.sortedBy { it.businessName?.lowercase() ?: "" }

    fun get(id: Int): LeadDto? = map[id]

    fun upsert(leads: List<LeadDto>) {
        // A repeated id keeps the last one, and the whole file is rewritten on each call.
        for (l in leads) map[l.id] = l
        saveToDisk()
    }

    fun put(lead: LeadDto) {
        map[lead.id] = lead
        saveToDisk()
    }

    /**
     * Search algoritmas: trim → lowercase, paskui grąžina leadus, kurių
     * bent vienas iš laukų businessName / contactName / phone / email /
     * city / category / address turi raktą kaip substring.
     */
    fun search(
        q: String,
        city: String? = null,
        category: String? = null,
        onlySelected: Boolean = false,
    ): List<LeadDto> {
        val needle = q.trim().lowercase()
        return all().filter { l ->
            if (onlySelected && !l.selectedForAuto) return@filter false
            // When a city filter is given, leads with a null city never match.
            if (!city.isNullOrBlank() && !l.city.equals(city, ignoreCase = true)) return@filter false
            if (!category.isNullOrBlank() && !l.category.equals(category, ignoreCase = true)) return@filter false
            if (needle.isNotBlank()) {
                val haystack = listOfNotNull(
                    l.businessName, l.contactName, l.phone, l.email,
                    l.city, l.category, l.address,
                )
                val match = haystack.any { it.lowercase().contains(needle) }
                if (!match) return@filter false
            }
            true
        }
    }

    fun cities(): List<String> = map.values
        .mapNotNull { it.city?.takeIf { c -> c.isNotBlank() } }
        .distinct().sorted()

    fun categories(): List<String> = map.values
        .mapNotNull { it.category?.takeIf { c -> c.isNotBlank() } }
        .distinct().sorted()

    /**
     * Atlieka sync po `synced_at` watermark, puslapis po puslapio,
     * kol serveris grąžina tuščią puslapį arba pasiekiamas paskutinis.
     */
    suspend fun syncAll(forceFull: Boolean = false): SyncResult {
        var imported = 0
        var page = 1
        var lastPage = 1
        // With forceFull, since is null, so the server is asked for every lead.
        val since = if (forceFull) null else lastSyncedAt
        var syncedAt: String? = null
        val received = HashSet<Int>()
        do {
            val resp = ApiClient.service.syncLeads(
                page = page,
                perPage = 250,
                since = since,
            )
            val batch = resp.data ?: emptyList()
            upsert(batch)
            batch.mapTo(received) { it.id }
            imported += batch.size
            // Without meta, lastPage is 1, so only the first page is fetched.
            lastPage = resp.meta?.lastPage ?: 1
            resp.meta?.syncedAt?.let { syncedAt = it }
            page++
        } while (batch.isNotEmpty() && page <= lastPage)
        // Only a sync that got every page clears the leads the server no longer sends (forceFull)
        // and moves the watermark, so a failed page leaves both as they were.
        if (forceFull) map.keys.retainAll(received)
        syncedAt?.let { lastSyncedAt = it }
        saveToDisk()
        // imported counts every row received, including updates to existing ids. totalLocal counts
        // distinct ids.
        return SyncResult(imported, map.size)
    }

    data class SyncResult(val imported: Int, val totalLocal: Int)
}
