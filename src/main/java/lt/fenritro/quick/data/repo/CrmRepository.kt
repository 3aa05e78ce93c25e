/*
 * Keeps lead, action-log and template data in the local Room database and mirrors it to a remote
 * API through ApiClient.service. Each network call is wrapped so that a failure leaves local state
 * as it is and returns a fallback value. Writes made offline stay marked: lead edits through
 * dirty=true and clientUpdatedAt, action entries as unsynced. pushDirtyLeads and flushActions
 * later send those and clear the markers only for what the server took. Background sync is handed
 * to LeadSyncWorker through WorkManager, as a one-off job and a 30-minute periodic job under
 * separate unique names.
 */
package lt.fenritro.quick.data.repo

import android.content.Context
import android.content.SharedPreferences

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

import java.time.Instant
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.flow.Flow

import lt.fenritro.quick.api.ApiClient
import lt.fenritro.quick.api.GenerateSmsRequest
import lt.fenritro.quick.api.LeadActionRequest
import lt.fenritro.quick.api.OptOutRequest
import lt.fenritro.quick.api.OutreachRequest
import lt.fenritro.quick.api.PushLeadItem
import lt.fenritro.quick.api.PushLeadsRequest
import lt.fenritro.quick.api.RoiResponse
import lt.fenritro.quick.api.SyncActionItem
import lt.fenritro.quick.api.SyncActionsRequest
import lt.fenritro.quick.api.TemplateStoreRequest
import lt.fenritro.quick.data.db.AppDatabase
import lt.fenritro.quick.data.entity.ActionLogEntity
import lt.fenritro.quick.data.entity.EmailTemplateEntity
import lt.fenritro.quick.data.entity.LeadEntity
import lt.fenritro.quick.data.entity.SmsTemplateEntity
import lt.fenritro.quick.data.sync.LeadSyncWorker

/**
 * Local-first repository: data lives in Room. Network calls are best-effort
 * and fall back silently when they fail.
 */
class CrmRepository(context: Context) {

    private val db = AppDatabase.get(context)
    /**
     * WorkManager calls below use the application context, so the repository holds no reference to
     * the caller's Activity or Service.
     */
    private val appContext = context.applicationContext

    /**
     * DAO handles are public: the methods below use them for all Room access, and callers may also
     * query them directly.
     */
    val leads = db.leads()
    val actions = db.actions()
    val smsTemplates = db.smsTemplates()
    val emailTemplates = db.emailTemplates()
    val deliveries = db.smsDelivery()
    val followups = db.followUps()

    // ── Leads ────────────────────────────────────────────────────────────────

    fun searchLeads(
        q: String = "",
        city: String = "",
        category: String = "",
        status: String = "",
        uncontacted: Boolean = false,
        hotNoBooking: Boolean = false,
        hasEmail: Boolean = false,
        hasPhone: Boolean = false,
        selectedOnly: Boolean = false,
    ): Flow<List<LeadEntity>> = leads.search(
        q = q.trim(),
        city = city,
        category = category,
        status = status,
        uncontacted = if (uncontacted) 1 else 0,
        hotNoBooking = if (hotNoBooking) 1 else 0,
        hasEmail = if (hasEmail) 1 else 0,
        hasPhone = if (hasPhone) 1 else 0,
        selectedOnly = if (selectedOnly) 1 else 0,
    )

    // ── Sync ─────────────────────────────────────────────────────────────────

    fun enqueueSync(forceFull: Boolean = false) {
        // The work runs only while a network connection is available; until then WorkManager keeps
        // it pending.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // forceFull reaches the worker as input data under the key "force". The tag is shared with
        // the periodic job, so both can be observed or cancelled by SYNC_TAG.
        val request = OneTimeWorkRequestBuilder<LeadSyncWorker>()
            .setConstraints(constraints)
            .setInputData(workDataOf("force" to forceFull))
            .addTag(SYNC_TAG)
            .build()
        // REPLACE cancels any pending or running one-off sync of the same name. A non-forced call
        // followed by a forced one therefore leaves only the forced request.
        WorkManager.getInstance(appContext).enqueueUniqueWork(
            SYNC_WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            request,
        )
    }

    fun schedulePeriodicSync() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // No input data is set here, so the periodic worker gets no "force" value.
        val request = PeriodicWorkRequestBuilder<LeadSyncWorker>(30, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .addTag(SYNC_TAG)
            .build()
        // KEEP leaves an existing schedule untouched, so calling this on every start does not
        // reset the 30-minute timer.
        WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
            PERIODIC_SYNC_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    /** Push locally-edited leads to the server. Conflicts come back with server truth. */
    suspend fun pushDirtyLeads(): Int {
        // With no dirty leads, no request is made and 0 is returned.
        val dirty = leads.dirty()
        if (dirty.isEmpty()) return 0
        return try {
            // Each dirty row is sent with its clientUpdatedAt, or the current time if it never got
            // one.
            val response = ApiClient.service.pushLeads(
                PushLeadsRequest(
                    leads = dirty.map { entity ->
                        PushLeadItem(
                            id = entity.id,
                            clientUpdatedAt = entity.clientUpdatedAt ?: nowIso(),
                            notes = entity.notes,
                            status = entity.status,
                            smsBody = entity.smsBody,
                            emailBody = entity.emailBody,
                            outreachChannel = entity.outreachChannel,
                            selectedForAuto = entity.selectedForAuto,
                            nextFollowUpAt = entity.nextFollowUpAt,
                            contactName = entity.contactName,
                            workingHours = entity.workingHours,
                        )
                    },
                ),
            )
            // Accepted and conflicting server copies both overwrite the local rows, one upsert
            // call per lead.
            response.accepted.orEmpty().forEach { leads.upsertAll(listOf(LeadMapper.fromDto(it))) }
            response.conflicts.orEmpty().forEach { leads.upsertAll(listOf(LeadMapper.fromDto(it))) }
            // Only accepted ids are marked clean and counted; conflict rows are overwritten but
            // get no markClean call here. For example, 5 dirty leads with 3 accepted and 2
            // conflicts return 3.
            val ids = response.accepted.orEmpty().map { it.id }
            if (ids.isNotEmpty()) leads.markClean(ids)
            ids.size
        } catch (e: Exception) {
            // Local copy stays dirty — next attempt will retry.
            0
        }
    }

    // ── Single-lead actions ──────────────────────────────────────────────────

    /** Tags locally immediately, then optionally syncs. Survives offline. */
    suspend fun logAction(leadId: Int, type: String, note: String? = null) {
        // Optimistic local log entry.
        val localId = actions.insert(
            ActionLogEntity(
                leadId = leadId,
                actionType = type.uppercase(),
                note = note,
            ),
        )
        // The local insert sits outside the try, so a failing insert reaches the caller, while a
        // failing network call does not.
        try {
            // The server gets the type lowercased while the local log keeps it uppercased, e.g.
            // "Call" is stored as "CALL" and sent as "call".
            val server = ApiClient.service.logAction(leadId, LeadActionRequest(action = type.lowercase()))
            // The server has this action now, so the flush below must not send it again.
            actions.markSynced(listOf(localId))
            // If the response carries an updated lead, it replaces the local row.
            server.lead?.let { leads.upsertAll(listOf(LeadMapper.fromDto(it))) }
        } catch (e: Exception) {
            // Defer — the local entry is flushed on a later pass.
            return
        }
        // Opportunistically push pending entries after a single roundtrip.
        try {
            // Reached only after the direct call succeeded, so it sends entries left over from
            // earlier failed calls; its own errors are swallowed.
            flushActions()
        } catch (_: Exception) {
        }
    }

    // ── Outreach actions (templates, selection, channels) ────────────────────

    /**
     * Saves locally: lead row updated + dirty=true. Pushes optimistically;
     * the server copy, when returned, is upserted over ours.
     */
    suspend fun saveOutreach(lead: LeadEntity) {
        // One timestamp goes both onto the local row and into the request, so the server sees the
        // same clientUpdatedAt the local copy holds.
        val now = nowIso()
        val updated = lead.copy(clientUpdatedAt = now, dirty = true)
        // The local write comes before the network call and outside the try, so the edit is kept
        // even when the push fails.
        leads.update(updated)
        try {
            val response = ApiClient.service.updateOutreach(
                lead.id,
                OutreachRequest(
                    smsBody = updated.smsBody,
                    emailBody = updated.emailBody,
                    outreachChannel = updated.outreachChannel,
                    selectedForAuto = updated.selectedForAuto,
                    contactName = updated.contactName,
                    workingHours = updated.workingHours,
                    notes = updated.notes,
                    status = updated.status,
                    nextFollowUpAt = updated.nextFollowUpAt,
                    clientUpdatedAt = now,
                ),
            )
            // Without a returned lead the method ends here and the row stays dirty for
            // pushDirtyLeads to resend.
            val serverLead = response.lead ?: return
            leads.upsertAll(listOf(LeadMapper.fromDto(serverLead)))
        } catch (e: Exception) {
            // Stays dirty — picked up by next pushDirtyLeads().
            return
        }
        try {
            // Cleared only after the server copy was upserted; a failure here just leaves the row
            // dirty for another push.
            leads.markClean(listOf(updated.id))
        } catch (_: Exception) {
        }
    }

    /** Opts out on the server; falls back to a local opt-out if the call fails. */
    suspend fun optOut(leadId: Int, reason: String? = null) {
        try {
            // On success the server's copy of the lead, if returned, replaces the local one.
            val resp = ApiClient.service.optOut(leadId, OptOutRequest(reason))
            resp.lead?.let { leads.upsertAll(listOf(LeadMapper.fromDto(it))) }
        } catch (e: Exception) {
            // Apply locally so the UI still reflects intent — push later will retry.
            leads.get(leadId)?.let { lead ->
                val now = nowIso()
                // The fallback mirrors an opt-out locally: status "opt_out", channel "none",
                // dropped from automatic selection, and dirty so pushDirtyLeads sends it. If the
                // lead is not in Room, nothing changes.
                leads.update(
                    lead.copy(
                        status = "opt_out",
                        outreachChannel = "none",
                        selectedForAuto = false,
                        dirty = true,
                        optedOutAt = now,
                        clientUpdatedAt = now,
                    ),
                )
            }
        }
    }

    suspend fun generateAiSms(leadId: Int): String? {
        return try {
            // Returns the generated text, or null when the call fails.
            val body = ApiClient.service.generateSms(GenerateSmsRequest(leadId)).body
            // Reflect in local copy so the dialer shows it without re-fetch.
            if (!body.isNullOrBlank()) {
                leads.get(leadId)?.let { leads.update(it.copy(smsBody = body)) }
            }
            body
        } catch (_: Exception) {
            null
        }
    }

    // ── Templates ────────────────────────────────────────────────────────────

    suspend fun syncTemplatesFromServer() {
        // If the fetch fails, the method returns without touching local templates.
        val remote = try {
            ApiClient.service.templates().templates.orEmpty()
        } catch (_: Exception) {
            return
        }
        // Upsert the server's templates into the local mirror, keeping local ids.
        try {
            // Local templates the server no longer returns are not removed. A failure part-way
            // keeps the templates already written and skips the rest.
            remote.forEach { dto ->
                when (dto.channel) {
                    "sms" -> {
                        // Matching by serverId gives an existing row its local id, so the upsert
                        // updates it; unmatched templates are passed with id 0.
                        val existing = smsTemplates.findByServerId(dto.id)
                        smsTemplates.upsert(
                            SmsTemplateEntity(
                                id = existing?.id ?: 0L,
                                serverId = dto.id,
                                title = dto.title,
                                body = dto.body,
                            ),
                        )
                    }
                    "email" -> {
                        // A missing email subject is stored as an empty string.
                        val existing = emailTemplates.findByServerId(dto.id)
                        emailTemplates.upsert(
                            EmailTemplateEntity(
                                id = existing?.id ?: 0L,
                                serverId = dto.id,
                                title = dto.title,
                                subject = dto.subject.orEmpty(),
                                body = dto.body,
                            ),
                        )
                    }
                    else -> {}
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * The current serverId is sent as id. If the call fails or returns no template, the input
     * entity comes back unchanged and nothing is written locally.
     */
    suspend fun saveSmsTemplateToServer(entity: SmsTemplateEntity): SmsTemplateEntity {
        val saved = try {
            ApiClient.service.storeTemplate(
                TemplateStoreRequest(
                    channel = "sms",
                    title = entity.title,
                    body = entity.body,
                    id = entity.serverId,
                ),
            ).template ?: return entity
        } catch (_: Exception) {
            return entity
        }
        // The server id is stored on a copy and upserted; if that write fails the original entity
        // is returned, so the caller gets the new serverId only when it was saved locally too.
        val updated = entity.copy(serverId = saved.id)
        return try {
            smsTemplates.upsert(updated)
            updated
        } catch (_: Exception) {
            entity
        }
    }

    /**
     * Same flow as the SMS variant, with the "email" channel and the subject included.
     */
    suspend fun saveEmailTemplateToServer(entity: EmailTemplateEntity): EmailTemplateEntity {
        val saved = try {
            ApiClient.service.storeTemplate(
                TemplateStoreRequest(
                    channel = "email",
                    title = entity.title,
                    subject = entity.subject,
                    body = entity.body,
                    id = entity.serverId,
                ),
            ).template ?: return entity
        } catch (_: Exception) {
            return entity
        }
        val updated = entity.copy(serverId = saved.id)
        return try {
            emailTemplates.upsert(updated)
            updated
        } catch (_: Exception) {
            entity
        }
    }

    // ── Follow-ups & ROI (read-only, network) ────────────────────────────────

    suspend fun fetchFollowUpCount(): Int = try {
        // Any failure is reported as 0, which callers cannot tell apart from a real zero.
        ApiClient.service.followUps().total
    } catch (_: Exception) {
        0
    }

    suspend fun fetchRoi(): RoiResponse? = try {
        // Catches Throwable rather than Exception, so errors as well as exceptions yield null.
        ApiClient.service.roi()
    } catch (_: Throwable) {
        null
    }

    /**
     * Flush any unsynced action log entries to the server in a single request.
     * Silent on failure — entries stay local until the next pass.
     */
    suspend fun flushActions() {
        // Takes every entry the DAO reports as unsynced; with none, no request is made.
        val pending = actions.unsynced()
        if (pending.isEmpty()) return
        try {
            ApiClient.service.syncActions(
                SyncActionsRequest(
                    actions = pending.map {
                        // Timestamps are stored as epoch milliseconds and sent as ISO-8601 UTC
                        // strings, e.g. 0 becomes "1970-01-01T00:00:00Z".
                        SyncActionItem(
                            leadId = it.leadId,
                            actionType = it.actionType,
                            timestamp = Instant.ofEpochMilli(it.timestamp).toString(),
                        )
                    },
                ),
            )
        } catch (_: Exception) {
            // On a failed request nothing is marked, so the same entries are sent again on the
            // next pass.
            return
        }
        try {
            // Marking runs only after the request returned; if it fails, the entries stay unsynced
            // and are resent later.
            actions.markSynced(pending.map { it.id })
        } catch (_: Exception) {
        }
    }

    // ── Short links ──────────────────────────────────────────────────────────

    suspend fun ensureShortUrl(lead: LeadEntity): String? {
        // A non-blank cached shortUrl is returned without a network call.
        lead.shortUrl?.takeIf { it.isNotBlank() }?.let { return it }
        val url = try {
            ApiClient.service.shortLink(lead.id).shortUrl
        } catch (_: Exception) {
            return null
        }
        // A null or blank url is returned as is and not cached, so the next call asks the server
        // again.
        if (url.isNullOrBlank()) return url
        return try {
            // Storing the url lets later calls return the cached value above; if the write fails,
            // null is returned even though a url was fetched.
            leads.update(lead.copy(shortUrl = url))
            url
        } catch (_: Exception) {
            null
        }
    }

    // ── Default seeds (idempotent on first run) ──────────────────────────────

    suspend fun seedDefaultTemplatesIfEmpty(prefs: SharedPreferences) {
        // The preference flag, not the table contents, decides whether seeding runs, so deleting
        // the defaults later does not bring them back.
        if (prefs.getBoolean("templates_seeded_v1", false)) return
        // Seed templates carry no serverId, and their {{...}} placeholders are stored unfilled.
        smsTemplates.upsert(
            SmsTemplateEntity(
                title = "bookings.example (standartinis)",
                body = "Sveiki, {{company_name}}! Siūlome online rezervacijas bookings.example — " +
                    "klientai rezervuoja 24/7. Domina? {{short_url}}",
            ),
        )
        emailTemplates.upsert(
            EmailTemplateEntity(
                title = "bookings.example email",
                subject = "{{company_name}} — online rezervacijos",
                body = "Sveiki,\n\nPastebėjome, kad {{company_name}} ({{city}}) galėtų " +
                    "naudotis online rezervacijomis.\n\n{{short_url}}\n\nPagarbiai",
            ),
        )
        // The flag is set only after both upserts returned; if either throws, the flag stays unset
        // and seeding runs again on the next call.
        prefs.edit().putBoolean("templates_seeded_v1", true).apply()
    }

    /**
     * Current instant as an ISO-8601 UTC string, used for clientUpdatedAt and optedOutAt.
     */
    private fun nowIso(): String = Instant.now().toString()

    companion object {
        // The tag is shared by both sync jobs, while the two unique names stay separate, so
        // REPLACE on the one-off job never cancels the periodic one.
        const val SYNC_TAG = "lead_sync"
        const val SYNC_WORK_NAME = "zvalgas_lead_sync"
        const val PERIODIC_SYNC_NAME = "zvalgas_periodic_sync"
    }
}
