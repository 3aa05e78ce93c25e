package lt.fenritro.quick.ui.detail

import android.content.Context
import android.widget.Toast
import lt.fenritro.quick.QuickApp
import lt.fenritro.quick.data.entity.LeadEntity

internal suspend fun sendAllAction(
    app: QuickApp, lead: LeadEntity, context: Context,
    smsDraft: String, emailDraft: String,
    notesDraft: String, statusDraft: String,
    followUpDraft: String,
) {
    // Unlike autoSetup, selectedForAuto keeps the lead's current value. A blank follow-up is
    // stored as null.
    app.repo.saveOutreach(
        lead.copy(
            smsBody = smsDraft, emailBody = emailDraft,
            status = statusDraft, notes = notesDraft,
            nextFollowUpAt = followUpDraft.ifBlank { null },
        ),
    )
    // Shown only after the save returns, so a throwing save shows no toast.
    Toast.makeText(context, "Išsaugota", Toast.LENGTH_SHORT).show()
}
