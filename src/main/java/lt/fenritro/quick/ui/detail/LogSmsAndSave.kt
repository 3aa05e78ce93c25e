/*
 * Logs an SMS action for the lead, then saves the SMS, status, notes and follow-up drafts read
 * from Compose state.
 */
package lt.fenritro.quick.ui.detail

import androidx.compose.runtime.MutableState
import lt.fenritro.quick.QuickApp
import lt.fenritro.quick.data.entity.LeadEntity

private suspend fun logSmsAndSave(
    app: QuickApp,
    lead: LeadEntity,
    smsDraft: MutableState<String>,
    statusDraft: MutableState<String>,
    notesDraft: MutableState<String>,
    followUpDraft: MutableState<String>,
) {
    app.repo.logAction(lead.id, "SMS")
    // The email body and selectedForAuto keep the lead's current values, and a blank follow-up is
    // stored as null.
    app.repo.saveOutreach(
        lead.copy(smsBody = smsDraft.value,
            status = statusDraft.value, notes = notesDraft.value,
            nextFollowUpAt = followUpDraft.value.ifBlank { null }),
    )
}
