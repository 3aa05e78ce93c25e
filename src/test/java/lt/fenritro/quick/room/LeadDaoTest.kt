/*
 * Tests two things over Room. The first is searchLeads filtering and ordering on five hand-made
 * leads. The second is that the local edit helpers leave rows dirty and stamped until
 * pushDirtyLeads sends them to the stub.
 */
package lt.fenritro.quick.room

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import lt.fenritro.quick.AppTestBase
import lt.fenritro.quick.data.entity.LeadEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.text

class LeadDaoTest : AppTestBase() {
    private val repo get() = app.repo

    @Test
    fun searchFiltersByFlagsAndKeepsTheGivenOrder() = runBlocking<Unit> {
        repo.leads.upsertAll(listOf(
            LeadEntity(1, "Delta", city = "Vilnius", phone = "+3701", email = "d@x.lt", aiScore = 9, hasBookingSystem = true),
            LeadEntity(2, "Charlie", city = "Kaunas", phone = "+3702", email = "", aiScore = 9, selectedForAuto = true),
            LeadEntity(3, "Bravo", city = "Vilnius", phone = "", email = "b@x.lt", aiScore = 8, status = "new"),
            LeadEntity(4, "Alfa", city = "Vilnius", contactName = "Rasa", phone = "+3704", aiScore = 6),
            LeadEntity(5, "Echo", city = "Kaunas", phone = "+3705", email = "e@x.lt", aiScore = 1, selectedForAuto = true),
        ))
        // Passes an empty string as the unnamed third filter, takes the flow's first emission and
        // keeps only the ids.
        suspend fun ids(q: String = "", city: String = "", status: String = "", uncontacted: Boolean = false,
                        hot: Boolean = false, email: Boolean = false, phone: Boolean = false, selected: Boolean = false) =
            repo.searchLeads(q, city, "", status, uncontacted, hot, email, phone, selected).first().map { it.id }

        // Unfiltered, the order follows businessName: Alfa 4, Bravo 3, Charlie 2, Delta 1, Echo 5.
        // With uncontacted, the expected order puts higher aiScore first: 2 and 1 (both 9, Charlie
        // before Delta), then 3 (8), then 4 (6).
        assertEquals(listOf(4, 3, 2, 1, 5), ids())
        assertEquals(listOf(2, 1, 3, 4), ids(uncontacted = true))
        assertEquals(listOf(2, 3), ids(hot = true))
        assertEquals(listOf(2, 5), ids(selected = true))
        assertEquals(listOf(3, 1, 5), ids(email = true))
        assertEquals(listOf(4, 2, 1, 5), ids(phone = true))
        assertEquals(listOf(3, 1), ids(q = " x.lt ", city = "Vilnius"))
        assertEquals(listOf(4), ids(q = "Rasa"))
        assertEquals(listOf(3), ids(status = "new"))
    }

    @Test
    fun localEditsStayDirtyAndStampedUntilPushed() = runBlocking<Unit> {
        signIn()
        repo.leads.upsertAll(listOf(LeadEntity(2, "Lelija", status = "contacted"), LeadEntity(7, "Banga", status = "new")))
        // Neither call passes contactedAt for lead 2, yet it comes back with contactedAt,
        // clientUpdatedAt and dirty set. The push then returns 2, one per edited lead, and the
        // stub stores statusApp, smsTemplate and notesApp as status, sms_body and notes.
        repo.leads.markContacted(2, smsAt = null, emailAt = null, nextFollowUpDate = "2026-02-01", notesApp = null,
            statusApp = "interested", smsTemplate = "Ačiū")
        repo.leads.saveEmailDraftAndStatus(id = 7, emailBody = "Laiškas", contactedAt = "2099-01-01T00:00:00Z",
            notesApp = "Parašyta", statusApp = "contacted")
        with(repo.leads.freshById(2)!!) {
            assertTrue(dirty)
            assertNotNull(contactedAt)
            assertNotNull(clientUpdatedAt)
        }
        assertEquals(2, repo.pushDirtyLeads())
        synchronized(stub) {
            assertEquals(listOf("interested", "Ačiū", "2026-02-01"), listOf("status", "sms_body", "next_follow_up_at").map { stub.leads.getValue(2).text(it) })
            assertEquals(listOf("contacted", "Laiškas", "Parašyta"), listOf("status", "email_body", "notes").map { stub.leads.getValue(7).text(it) })
        }
    }
}
