package lt.fenritro.quick.ui.detail

import lt.fenritro.quick.QuickApp
import lt.fenritro.quick.data.entity.LeadEntity

/**
 * Logs a "CALL" action for the lead.
 *
 * Suspends in the caller's coroutine, unlike the handler-returning actions, which launch their
 * own.
 */
internal suspend fun recordCallAttempt(app: QuickApp, l: LeadEntity) {
    // Only the action is recorded. Drafts and other lead fields stay unsaved.
    app.repo.logAction(l.id, "CALL")
}
