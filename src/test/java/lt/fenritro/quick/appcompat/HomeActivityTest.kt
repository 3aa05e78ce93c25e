/*
 * Tests the home screen against the stub backend. Once signed in, the screen must show the user
 * and the stats, open each screen, log out, and sync leads into LeadStore. The sync tests rely on
 * the stub's fixed data of twelve leads, ten with a phone and five with an e-mail, and on an
 * unknown token being refused with HTTP 401. The last test calls LeadStore directly to check that
 * a sync cut off partway recovers on the next run, and that a forced full sync removes leads the
 * server no longer returns.
 */
package lt.fenritro.quick.appcompat

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.runBlocking
import lt.fenritro.quick.AppTestBase
import lt.fenritro.quick.AutoSmsActivity
import lt.fenritro.quick.HomeActivity
import lt.fenritro.quick.LoginActivity
import lt.fenritro.quick.MainActivity
import lt.fenritro.quick.PhonebookActivity
import lt.fenritro.quick.R
import lt.fenritro.quick.api.LeadDto
import lt.fenritro.quick.data.LeadStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import retrofit2.HttpException

class HomeActivityTest : AppTestBase() {
    private fun open(): HomeActivity {
        signIn()
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    /**
     * The button is the busy flag. It must be disabled right after the click and enabled again
     * when the sync ends, whether the sync succeeds or fails. By then the progress bar must be
     * gone.
     */
    private fun HomeActivity.sync() {
        click(R.id.btnSync)
        assertFalse(view<View>(R.id.btnSync).isEnabled)
        waitFor("the sync") { view<View>(R.id.btnSync).isEnabled }
        assertEquals(View.GONE, view<View>(R.id.homeProgress).visibility)
    }

    @Test
    fun homeShowsUserOpensScreensAndLogsOut() {
        val home = open()
        assertEquals("Tomas Testuotojas", home.text(R.id.homeSubtitle))
        assertEquals("Telefone: 0 kontaktų · ☎ 0 · ✉ 0", home.text(R.id.homeStats))
        // nextStartedActivity removes the intent it returns, so each loop round checks only the
        // activity started by its own click.
        for ((button, screen) in listOf(
            R.id.btnPhonebook to PhonebookActivity::class.java,
            R.id.btnTasks to MainActivity::class.java,
            R.id.btnAutoSms to AutoSmsActivity::class.java,
        )) {
            home.click(button)
            assertEquals(screen.name, shadowOf(home).nextStartedActivity.component?.className)
        }
        home.click(R.id.btnLogout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Logout is confirmed in the dialog and ends asynchronously, so the test waits for the
        // activity to finish before it checks the session.
        waitFor("logout") { home.isFinishing }
        assertFalse(app.session.isLoggedIn)
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
    }

    @Test
    fun syncButtonFillsLeadStoreAndCounts() {
        val home = open()
        home.sync()
        // Twelve new leads on an empty phone give "+12" and a total of 12. The stats line then
        // counts 10 leads with a phone and 5 with an e-mail.
        assertEquals("Sinchronizuota: +12, viso telefone 12", ShadowToast.getTextOfLatestToast())
        assertEquals("Telefone: 12 kontaktų · ☎ 10 · ✉ 5", home.text(R.id.homeStats))
        // A new LeadStore instance is used, so the check reads the saved data and not the instance
        // that did the sync.
        val reread = LeadStore(app)
        assertEquals(12, reread.count())
        assertEquals("Kirpykla Žirklės", reread.get(1)?.businessName)
    }

    @Test
    fun failedSyncShowsErrorAndFreesButton() {
        val home = open()
        home.sync()
        // The stub does not know this token, so the second sync fails with 401. The store must
        // still hold the 12 leads from the first sync.
        app.session.token = "pasenes"
        home.sync()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sync klaida: HTTP 401"))
        assertEquals(12, app.leadStore.count())
    }

    @Test
    fun syncCutOffKeepsTheWatermarkAndFullSyncDropsWhatTheServerLacks() = runBlocking<Unit> {
        signIn()
        val store = app.leadStore
        // The replacement server returns page 1 of 2 and then a 500, so syncAll throws
        // HttpException. The next syncAll, against the restored stub, must still end with all 12
        // leads.
        syncCutOffAfterFirstPage { assertThrows(HttpException::class.java) { runBlocking { store.syncAll() } } }
        store.syncAll()
        assertEquals(12, store.count())
        // Lead 999 exists only on the phone, so forceFull must delete it. A new store must also
        // read back exactly 12 leads.
        store.put(LeadDto(id = 999))
        store.syncAll(forceFull = true)
        assertNull(store.get(999))
        assertEquals(12, LeadStore(app).count())
    }
}
