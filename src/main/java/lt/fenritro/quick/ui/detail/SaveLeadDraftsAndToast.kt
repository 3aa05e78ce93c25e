package lt.fenritro.quick.ui.detail

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import lt.fenritro.quick.QuickApp
import lt.fenritro.quick.data.entity.LeadEntity

private suspend fun saveLeadDraftsAndToast(
    app: QuickApp, lead: LeadEntity, context: Context,
    smsDraft: MutableState<String>, emailDraft: MutableState<String>,
    notesDraft: MutableState<String>, statusDraft: MutableState<String>,
    followUpDraft: MutableState<String>,
) {
    // Unlike saveLeadDrafts, enabled keeps the lead's current value. A blank follow-up is stored
    // as null.
    app.repo.saveOutreach(
        lead.copy(
            smsDraft = smsDraft.value, emailDraft = emailDraft.value,
            status = statusDraft.value, notes = notesDraft.value,
            followUpAt = followUpDraft.value.ifBlank { null },
        ),
    )
    // Shown only after the save returns, so a throwing save shows no toast.
    Toast.makeText(context, "Išsaugota", Toast.LENGTH_SHORT).show()
}
