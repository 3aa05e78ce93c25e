package lt.fenritro.quick.ui.detail

import androidx.compose.runtime.MutableState
import lt.fenritro.quick.QuickApp
import lt.fenritro.quick.data.entity.LeadEntity

private suspend fun saveLeadDrafts(
    app: QuickApp,
    lead: LeadEntity,
    enabled: Boolean,
    statusDraft: MutableState<String>,
    notesDraft: MutableState<String>,
    followUpDraft: MutableState<String>,
    smsDraft: MutableState<String>,
    emailDraft: MutableState<String>,
) {
    // Saves every draft together with the passed enabled flag. A blank or whitespace-only
    // follow-up is stored as null, not as text.
    app.repo.saveOutreach(
        lead.copy(
            status = statusDraft.value,
            notes = notesDraft.value,
            followUpAt = followUpDraft.value.ifBlank { null },
            smsDraft = smsDraft.value,
            emailDraft = emailDraft.value,
            enabled = enabled,
        ),
    )
}
