/*
 * Handler that only sets catExpanded to false, leaving the selected category unchanged.
 */
package lt.fenritro.quick.ui.phonebook

import androidx.compose.runtime.MutableState

internal class CollapseCategoryMenu(
    private val catExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setCatExpanded(catExpanded, false)
    }
}
