/*
 * Handler for the "—" entry: writes an empty category, then sets catExpanded false to close the
 * menu.
 */
package lt.fenritro.quick.ui.phonebook

import androidx.compose.runtime.MutableState

internal class ClearCategoryAndCollapse(
    private val category: MutableState<String>,
    private val catExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setCategory(category, "")
        setCatExpanded(catExpanded, false)
    }
}
