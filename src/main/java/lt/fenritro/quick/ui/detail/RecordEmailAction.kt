package lt.fenritro.quick.ui.detail

import lt.fenritro.quick.QuickApp
import lt.fenritro.quick.data.entity.LeadEntity

/**
 * The e-mail text the call wrap-up adds to the draft when the lead asked for a letter.
 */
internal const val EMAIL_TEMPLATE = "Sveiki,\n\nkaip ir kalbėjome telefonu, siunčiu informaciją apie " +
    "online rezervacijas: klientai galės registruotis patys, 24/7.\n\nPagarbiai"

/**
 * Logs an "EMAIL" action, then saves the e-mail draft with the status, notes and follow-up on
 * screen, as the SMS attempt does with its draft.
 */
internal suspend fun recordEmailAction(
    app: QuickApp,
    l: LeadEntity,
    emailDraft: String,
    statusDraft: String,
    notesDraft: String,
    followUpDraft: String,
) {
    app.repo.logAction(l.id, "EMAIL")
    app.repo.saveOutreach(
        l.copy(
            status = statusDraft,
            emailBody = emailDraft,
            notes = notesDraft,
            nextFollowUpAt = followUpDraft.ifBlank { null },
        )
    )
}
