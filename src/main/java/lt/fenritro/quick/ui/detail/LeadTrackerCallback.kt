/*
 * Id callback that sets the shared wrap flag to true only for its own lead; other ids leave it
 * unchanged.
 */
package lt.fenritro.quick.ui.detail

import androidx.compose.runtime.MutableState

internal class LeadTrackerCallback(
    private val leadId: Int,
    private val showWrapDelegate: MutableState<Boolean>,
) : (Int) -> Unit {
    override fun invoke(id: Int) {
        if (id == leadId) showWrapDelegate.value = true
    }
}
