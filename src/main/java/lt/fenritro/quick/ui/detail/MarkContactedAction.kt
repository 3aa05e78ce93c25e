/*
 * Builds a click handler that launches a coroutine on the given scope. The coroutine saves the
 * lead as contacted with the current SMS and notes drafts, then sets showWrap to false.
 */
package lt.fenritro.quick.ui.detail

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import lt.fenritro.quick.QuickApp
import lt.fenritro.quick.data.entity.LeadEntity

internal fun markContactedAction(
    scope: CoroutineScope,
    app: QuickApp,
    l: LeadEntity,
    ctx: Context,
    smsDraft: MutableState<String>,
    notesDraft: MutableState<String>,
    showWrap: MutableState<Boolean>,
): () -> Unit = {
    scope.launch {
        // The drafts are read inside the coroutine, so the values saved are the ones the states
        // hold when the handler runs, not when it was built.
        app.repo.saveOutreach(
            l.copy(
                status = "contacted",
                smsBody = smsDraft.value,
                notes = notesDraft.value,
            )
        )
        // Runs only after saveOutreach returns, so if that call throws, showWrap stays true.
        showWrap.value = false
    }
}
