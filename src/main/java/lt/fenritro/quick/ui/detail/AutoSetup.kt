/*
 * Saves the lead with every edited draft and the auto-send flag, then reads the lead back by id
 * and passes its status to onStatus.
 */
package lt.fenritro.quick.ui.detail

import lt.fenritro.quick.QuickApp
import lt.fenritro.quick.data.entity.LeadEntity

internal suspend fun autoSetup(
    app: QuickApp,
    lead: LeadEntity,
    enabled: Boolean,
    smsDraft: String,
    statusDraft: String,
    notesDraft: String,
    followUpDraft: String,
    emailDraft: String,
    onStatus: (String) -> Unit,
) {
    app.repo.saveOutreach(
        lead.copy(
            status = statusDraft,
            notes = notesDraft,
            nextFollowUpAt = followUpDraft.ifBlank { null },
            smsBody = smsDraft,
            emailBody = emailDraft,
            selectedForAuto = enabled,
        ),
    )
    // The server's copy, when it answered, may carry another status; the screen shows it.
    app.repo.leads.get(lead.id)?.status?.let(onStatus)
}
