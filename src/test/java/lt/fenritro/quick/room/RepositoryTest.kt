/*
 * Tests repository calls that go to the stub. Each test starts signed in, with Room filled from
 * the first sync page. goOffline swaps the session token for one the stub rejects, so later calls
 * fail. Each test checks the online result first, then what stays in Room when the call fails.
 */
package lt.fenritro.quick.room

import java.time.Instant
import kotlinx.coroutines.runBlocking
import lt.fenritro.quick.AppTestBase
import lt.fenritro.quick.api.ApiClient
import lt.fenritro.quick.data.repo.LeadMapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import stubs.text

class RepositoryTest : AppTestBase() {
    private val repo get() = app.repo

    @Before
    fun fillRoom() = runBlocking {
        signIn()
        repo.leads.upsertAll(ApiClient.service.syncLeads(page = 1).data!!.map(LeadMapper::fromDto))
    }

    private fun lead(id: Int) = runBlocking { repo.leads.get(id)!! }
    private fun server(id: Int, key: String) = synchronized(stub) { stub.leads.getValue(id).text(key) }
    private fun goOffline() { app.session.token = "expired" }

    @Test
    fun pushDirtyLeadsKeepsTheServerCopyOnAConflict() = runBlocking<Unit> {
        // Lead 1 is stamped now and accepted. Lead 2 carries an older clientUpdatedAt and is a
        // conflict, so the server's null notes stay and also replace Room's copy. Only accepted
        // rows count toward the 1 returned, yet neither row stays dirty.
        repo.leads.update(lead(1).copy(notes = "Mano", dirty = true, clientUpdatedAt = Instant.now().toString()))
        repo.leads.update(lead(2).copy(notes = "Pasenęs", dirty = true, clientUpdatedAt = "2026-01-01T00:00:00Z"))
        assertEquals(1, repo.pushDirtyLeads())
        assertEquals("Mano", server(1, "notes"))
        assertNull(server(2, "notes"))
        assertNull(lead(2).notes)
        assertTrue(repo.leads.dirty().isEmpty())

        goOffline()
        repo.leads.update(lead(1).copy(notes = "Be ryšio", dirty = true))
        // Offline the push sends nothing and returns 0, and lead 1 stays dirty for a later try.
        assertEquals(0, repo.pushDirtyLeads())
        assertEquals(listOf(1), repo.leads.dirty().map { it.id })
    }

    @Test
    fun saveOutreachTakesTheServerCopyOrStaysDirty() = runBlocking<Unit> {
        // Online, Room takes the server's copy, where channel both turns autoEmail on; offline,
        // the local edit is kept and marked dirty.
        repo.saveOutreach(lead(6).copy(smsBody = "Nauja", outreachChannel = "both"))
        assertEquals("Nauja", server(6, "sms_body"))
        assertTrue(lead(6).autoEmail)
        assertFalse(lead(6).dirty)

        goOffline()
        repo.saveOutreach(lead(6).copy(smsBody = "Vėliau"))
        assertEquals("Vėliau", lead(6).smsBody)
        assertTrue(lead(6).dirty)
    }

    @Test
    fun optOutFallsBackToALocalOptOutWhenTheCallFails() = runBlocking<Unit> {
        repo.optOut(1, "Nenori")
        assertEquals("opt_out", server(1, "status"))
        assertEquals("opt_out", lead(1).status)
        assertFalse(lead(1).dirty)

        goOffline()
        // Offline the server still says new, while the local row is given the full opt-out shape
        // and left dirty for a later push.
        repo.optOut(3)
        assertEquals("new", server(3, "status"))
        with(lead(3)) {
            assertEquals(listOf("opt_out", "none"), listOf(status, outreachChannel))
            assertFalse(selectedForAuto)
            assertNotNull(optedOutAt)
            assertTrue(dirty)
        }
    }

    @Test
    fun loggedActionsWaitOfflineAndFlushOnTheNextCall() = runBlocking<Unit> {
        goOffline()
        // Queued offline, the action type is stored upper-case as "SMS". The next online logAction
        // sends its own action lower-case ("call") and flushes the queue, which the stub records
        // as synced actions.
        repo.logAction(2, "sms")
        assertEquals(listOf("SMS"), repo.actions.unsynced().map { it.actionType })

        signIn()
        repo.logAction(1, "Call")
        assertNotNull(lead(1).lastCallAt)
        assertTrue(repo.actions.unsynced().isEmpty())
        synchronized(stub) {
            assertEquals(listOf(1 to "call"), stub.actions.map { it.leadId to it.action })
            assertEquals(listOf(2 to "SMS"), stub.syncedActions.map { it.leadId to it.actionType })
        }
    }

    @Test
    fun shortLinkAndAiSmsComeFromTheServerAndStay() = runBlocking<Unit> {
        // The short URL is the stub's base URL without "api/", plus "s/" and the code, and the AI
        // SMS ends with it. Offline, the URL cached for lead 1 is still returned, while lead 3,
        // which never got one, and AI SMS both give null.
        val url = repo.ensureShortUrl(lead(1))!!
        assertEquals(stub.baseUrl.removeSuffix("api/") + "s/" + synchronized(stub) { stub.shortLinks[1] }, url)
        val sms = repo.generateAiSms(1)!!
        assertTrue(sms, sms.endsWith(url))
        assertEquals(listOf(url, sms), lead(1).let { listOf(it.shortUrl, it.smsBody) })
        assertFalse(lead(1).dirty)

        goOffline()
        assertEquals(url, repo.ensureShortUrl(lead(1)))
        assertNull(repo.ensureShortUrl(lead(3)))
        assertNull(repo.generateAiSms(3))
    }
}
