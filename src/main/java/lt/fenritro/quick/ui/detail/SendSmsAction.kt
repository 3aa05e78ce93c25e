package lt.fenritro.quick.ui.detail

import androidx.compose.runtime.MutableState
import lt.fenritro.quick.QuickApp
import lt.fenritro.quick.data.entity.LeadEntity

internal suspend fun sendSmsAndSave(
    app: QuickApp,
    l: LeadEntity,
    smsDraft: MutableState<String>,
    statusDraft: MutableState<String>,
    notesDraft: MutableState<String>,
    followUpDraft: MutableState<String>,
) {
    // Logged before the save, so a failed save still leaves the SMS entry.
    app.repo.logAction(l.id, "SMS")
    app.repo.saveOutreach(
        l.copy(
            status = statusDraft.value,
            smsTemplate = smsDraft.value,
            notes = notesDraft.value,
            followUpDate = followUpDraft.value.ifBlank { null },
        )
    )
}
