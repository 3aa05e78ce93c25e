/*
 * Returns a handler that, on each call, launches a coroutine to opt the lead out by its id and
 * then sets showWrap to false.
 */
package lt.fenritro.quick.ui.detail

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import lt.fenritro.quick.QuickApp
import lt.fenritro.quick.data.entity.LeadEntity

internal fun optOutAction(
    scope: CoroutineScope,
    app: QuickApp,
    l: LeadEntity,
    showWrap: MutableState<Boolean>,
): () -> Unit = {
    scope.launch {
        app.repo.optOut(l.id)
        showWrap.value = false
    }
}
