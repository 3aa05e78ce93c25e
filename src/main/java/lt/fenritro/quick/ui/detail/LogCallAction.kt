package lt.fenritro.quick.ui.detail

import lt.fenritro.quick.QuickApp
import lt.fenritro.quick.data.entity.LeadEntity

/**
 * Logs a "CALL" action for the lead.
 */
private suspend fun logCallAction(app: QuickApp, lead: LeadEntity) {
    // Only the action is recorded. Drafts and other lead fields stay unsaved.
    app.repo.logAction(lead.id, "CALL")
}
