/*
 * Suspends through two repository calls in order: it logs an "SMS" action for the lead, then saves
 * the lead with the draft status, SMS text, notes and follow-up.
 */
package lt.fenritro.quick.ui.detail

import lt.fenritro.quick.QuickApp
import lt.fenritro.quick.data.entity.LeadEntity

internal suspend fun recordSmsAttempt(
    app: QuickApp,
    l: LeadEntity,
    smsDraft: String,
    statusDraft: String,
    notesDraft: String,
    followUpDraft: String,
) {
    app.repo.logAction(l.id, "SMS")
    // A blank follow-up draft, for example "  ", is stored as null rather than as text.
    app.repo.saveOutreach(
        l.copy(
            status = statusDraft,
            smsBody = smsDraft,
            notes = notesDraft,
            nextFollowUpAt = followUpDraft.ifBlank { null },
        )
    )
}
