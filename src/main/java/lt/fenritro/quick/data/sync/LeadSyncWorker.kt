package lt.fenritro.quick.data.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.time.Instant
import lt.fenritro.quick.api.ApiClient
import lt.fenritro.quick.api.SmsDeliveryRequest
import lt.fenritro.quick.api.SyncActionItem
import lt.fenritro.quick.api.SyncActionsRequest
import lt.fenritro.quick.data.db.AppDatabase
import lt.fenritro.quick.data.repo.CrmRepository
import lt.fenritro.quick.data.repo.LeadMapper

class LeadSyncWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val db = AppDatabase.get(applicationContext)
        val repo = CrmRepository(applicationContext)
        val prefs = applicationContext.getSharedPreferences("zvalgas_sync", Context.MODE_PRIVATE)
        val forceFull = inputData.getBoolean("force", false)
        // A forced run ignores the saved cursor and downloads every page from the start.
        val since = if (forceFull) null else prefs.getString("synced_at", null)

        return try {
            // 1) Siųsti lokalius pakeitimus serveriui.
            repo.pushDirtyLeads()

            // 2) Parsisiųsti gyvus įrašus su puslapiavimo tęsimu (vykdoma tol, kol puslapiai baigiasi).
            var page = 1
            var lastPage = 1
            var syncedAt: String? = null
            do {
                val response = ApiClient.service.syncLeads(page = page, perPage = 250, since = since)
                val remote = response.data.orEmpty()
                val entities = remote.map { LeadMapper.fromDto(it) }
                // Įrašus upsert'iname iš karto, kiekvienam puslapiui atskirai.
                if (entities.isNotEmpty()) db.leads().upsertAll(entities)

                // Lokaliai ištrinti įrašai, kurie serveryje jau nebėra (naikinimo propagavimas).
                response.meta?.deletedIds?.takeIf { it.isNotEmpty() }?.let { db.leads().deleteByIds(it) }
                // A response without meta is treated as the only page, so the loop ends after it.
                lastPage = response.meta?.lastPage ?: 1
                response.meta?.syncedAt?.let { syncedAt = it }
                page++
            } while (page <= lastPage && remote.isNotEmpty())
            // The cursor is saved once every page has arrived, so a retry after a mid-loop failure
            // starts again from the old cursor and fetches the pages it missed.
            syncedAt?.let { prefs.edit().putString("synced_at", it).apply() }

            // 3) Dar kartą išsiųsti pakeitimus, atsiradusius sinchronizacijos metu.
            repo.pushDirtyLeads()

            // 4) SMS šablonai.
            repo.syncTemplatesFromServer()

            // 5) Papildoma — sąrašas veiksmai + SMS pristatymo būsenos.
            flushExtras(db)

            Result.success()
        } catch (e: Exception) {
            // Any failure in steps 1–4 retries the whole run. flushExtras catches its own errors
            // and never triggers a retry.
            Result.retry()
        }
    }

    private suspend fun flushExtras(db: AppDatabase) {
        try {
            val unsyncedActions = db.actions().unsynced()
            if (unsyncedActions.isNotEmpty()) {
                val payload = SyncActionsRequest(unsyncedActions.map {
                    SyncActionItem(
                        leadId = it.leadId,
                        actionType = it.actionType,
                        timestamp = Instant.ofEpochMilli(it.timestamp).toString(),
                    )
                })
                ApiClient.service.syncActions(payload)
                // Actions are marked only after the batch upload returns. On failure the whole
                // batch is sent again next run.
                db.actions().markSynced(unsyncedActions.map { it.id })
            }

            val unsyncedDeliveries = db.smsDelivery().unsynced()
            for (item in unsyncedDeliveries) {
                // Each delivery is sent and marked separately, so one failure does not block the
                // rest.
                try {
                    ApiClient.service.smsDelivery(
                        SmsDeliveryRequest(
                            item.leadId,
                            item.phone,
                            item.status,
                            item.body,
                            Instant.ofEpochMilli(item.timestamp).toString(),
                        )
                    )
                    db.smsDelivery().markSynced(listOf(item.id))
                } catch (e: Exception) {
                    // Praleidžiame – pabandysim per kitą paleidimą.
                }
            }
        } catch (e: Exception) {
            // Tyliai – pagrindinis pristūpimas jau sėkmingas.
        }
    }
}
