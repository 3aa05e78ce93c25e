package lt.fenritro.quick.ui.detail

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import lt.fenritro.quick.QuickApp
import lt.fenritro.quick.data.entity.LeadEntity

// Marks the lead as contacted, appends a call-back note and schedules a follow-up for tomorrow.
internal fun saveContactedNote(
    scope: CoroutineScope,
    app: QuickApp,
    l: LeadEntity,
    notesDraft: MutableState<String>,
    showWrap: MutableState<Boolean>,
): () -> Unit = {
    scope.launch {
        app.repo.saveOutreach(
            l.copy(
                status = "contacted",
                notes = (notesDraft.value + "\nPerskambinti v\u0117liau").trim(),
                nextFollowUpAt = tomorrowIso(),
            )
        )
        // Hidden only once the save completes; an exception skips this.
        showWrap.value = false
    }
}
