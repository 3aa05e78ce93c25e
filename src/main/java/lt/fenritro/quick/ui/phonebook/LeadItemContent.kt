/*
 * Shows the lead at a given index as a LeadRow, and opening the row reports that lead's id. A
 * change in selection launches a coroutine on the given scope, which first updates the selected
 * flag through the repository's leads store and then saves the lead.
 */
package lt.fenritro.quick.ui.phonebook

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import lt.fenritro.quick.QuickApp
import lt.fenritro.quick.data.entity.LeadEntity

internal class LeadItemContent(
    private val items: List<LeadEntity>,
    private val onOpen: (Int) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val app: QuickApp
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val lead = items[index]
        LeadRow(
            lead = lead,
            onOpen = { onOpen(lead.id) },
            onSelectedChange = { isSelected ->
                coroutineScope.launch {
                    app.repo.leads.setSelected(listOf(lead.id), isSelected)
                    // The saved copy comes from the lead read at this index during composition,
                    // and only selectedForAuto is changed.
                    app.repo.saveOutreach(lead.copy(selectedForAuto = isSelected))
                }
            }
        )
    }
}
