/*
 * Creates the app-wide session, lead store and repository once at process start and exposes them
 * as read-only properties. ApiClient is initialised with the session before any sync is queued,
 * and syncs are scheduled only for a logged-in session.
 */
package lt.fenritro.quick

import android.app.Application
import lt.fenritro.quick.api.ApiClient
import lt.fenritro.quick.data.LeadStore
import lt.fenritro.quick.data.repo.CrmRepository

class QuickApp : Application() {
    lateinit var session: SessionManager
        private set
    lateinit var leadStore: LeadStore
        private set
    lateinit var repo: CrmRepository
        private set

    override fun onCreate() {
        super.onCreate()
        session = SessionManager(this)
        leadStore = LeadStore(this)
        repo = CrmRepository(this)
        ApiClient.init(session)
        if (session.isLoggedIn()) {
            repo.enqueueSync(false)
            repo.schedulePeriodicSync()
        }
    }
}
