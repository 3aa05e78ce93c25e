/*
 * Tests sync end to end. Signing in through LoginActivity queues work whose result shows as the
 * home count. A forced full sync through WorkManager pushes local edits, pulls every page, drops a
 * lead absent from the server and uploads queued logs. A LeadSyncWorker run cut off after one page
 * asks for a retry, and the next run completes. The compose rule only reads the semantics of
 * activities that Robolectric builds.
 */
package lt.fenritro.quick.room

import android.view.View
import android.widget.EditText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import lt.fenritro.quick.AppTestBase
import lt.fenritro.quick.LoginActivity
import lt.fenritro.quick.MainNavActivity
import lt.fenritro.quick.R
import lt.fenritro.quick.appcompat.syncCutOffAfterFirstPage
import lt.fenritro.quick.data.entity.ActionLogEntity
import lt.fenritro.quick.data.entity.LeadEntity
import lt.fenritro.quick.data.entity.SmsDeliveryEntity
import lt.fenritro.quick.data.repo.CrmRepository
import lt.fenritro.quick.data.sync.LeadSyncWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.text

class SyncTest : AppTestBase() {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun signingInQueuesTheSyncThatFillsTheHomeCount() {
        startWorkManager()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Login is driven by view ids; a successful login must start MainNavActivity, which is
        // then built from that same intent.
        login.requireViewById<EditText>(R.id.emailInput).setText(EMAIL)
        login.requireViewById<EditText>(R.id.passwordInput).setText(PASSWORD)
        login.requireViewById<View>(R.id.loginButton).performClick()
        waitFor("the main window") { shadowOf(login).peekNextStartedActivity() != null }
        val next = shadowOf(login).nextStartedActivity
        assertEquals(MainNavActivity::class.java.name, next.component?.className)
        Robolectric.buildActivity(MainNavActivity::class.java, next).setup()
        // The home count reaches 12 only after the sync queued by login fills Room; the periodic
        // sync must afterwards still be queued, not finished.
        waitForSync("12 leads at home") { compose.onAllNodesWithText("Offline kontaktai: 12").fetchSemanticsNodes().isNotEmpty() }
        assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork(CrmRepository.PERIODIC_SYNC_NAME).get().single().state.isFinished)
    }

    @Test
    fun workerPushesPullsEveryPageDeletesAndUploads() {
        signIn()
        startWorkManager()
        synchronized(stub) {
            // 260 deep copies of lead 4, with ids 101 to 360, make the pull span several pages;
            // with the seed's 12 leads this gives the 272 expected below, and deep copies keep
            // each id change on its own object.
            for (id in 101..360) stub.leads[id] = stub.leads.getValue(4).deepCopy().apply { addProperty("id", id) }
        }
        val repo = app.repo
        runBlocking {
            // Lead 999 exists only in Room and must be gone after the sync; lead 3 holds an
            // unpushed note stamped now, which must win on the server and stay in Room as a clean
            // row.
            repo.leads.upsertAll(listOf(
                LeadEntity(id = 999, businessName = "Ištrintas"),
                LeadEntity(id = 3, businessName = "Barzda", status = "new", notes = "Perskambinti", dirty = true,
                    clientUpdatedAt = Instant.now().toString()),
            ))
            // One queued action and one delivery must both be uploaded, leaving nothing unsynced
            // in Room.
            repo.actions.insert(ActionLogEntity(leadId = 3, actionType = "CALL"))
            repo.deliveries.insert(SmsDeliveryEntity(leadId = 3, phone = "+37061234503", body = "Labas", status = "delivered"))
        }
        repo.enqueueSync(forceFull = true)
        val work = WorkManager.getInstance(app)
        waitForSync("the sync") { work.getWorkInfosForUniqueWork(CrmRepository.SYNC_WORK_NAME).get().single().state == WorkInfo.State.SUCCEEDED }
        runBlocking {
            assertEquals(272, repo.leads.count())
            assertNull(repo.leads.get(999))
            assertEquals("Perskambinti", repo.leads.get(3)!!.notes)
            assertFalse(repo.leads.get(3)!!.dirty)
            assertEquals(listOf("Pirmas SMS"), repo.smsTemplates.all().first().map { it.title })
            assertEquals(listOf("Pirmas laiškas"), repo.emailTemplates.all().first().map { it.title })
            assertEquals(0, repo.actions.unsynced().size + repo.deliveries.unsynced().size)
        }
        synchronized(stub) {
            assertEquals("Perskambinti", stub.leads.getValue(3).text("notes"))
            assertEquals(listOf(3 to "CALL"), stub.syncedActions.map { it.leadId to it.actionType })
            assertEquals(listOf(3 to "delivered"), stub.deliveries.map { it.leadId to it.status })
        }
    }

    @Test
    fun workerCutOffAfterAPageRetriesFromTheOldCursor() = runBlocking<Unit> {
        signIn()
        fun worker() = TestListenableWorkerBuilder.from(app, LeadSyncWorker::class.java).build()
        // Inside syncCutOffAfterFirstPage the run stops after one page and returns retry; a plain
        // second run must then succeed and leave all 12 leads in Room.
        syncCutOffAfterFirstPage { assertEquals(ListenableWorker.Result.retry(), runBlocking { worker().doWork() }) }
        assertEquals(ListenableWorker.Result.success(), worker().doWork())
        assertEquals(12, app.repo.leads.count())
    }
}
