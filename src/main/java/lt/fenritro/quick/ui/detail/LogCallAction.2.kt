package lt.fenritro.quick.ui.detail

import lt.fenritro.quick.QuickApp
import lt.fenritro.quick.data.entity.LeadEntity

/**
 * Suspends in the caller's coroutine, unlike the handler-returning actions, which launch their
 * own.
 */
internal suspend fun logCallAction(app: QuickApp, l: LeadEntity) {
    app.repo.logAction(l.id, "CALL")
}
