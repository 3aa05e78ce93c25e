/*
 * Handler that only sets cityExpanded to false, leaving the selected city unchanged.
 */
package lt.fenritro.quick.ui.phonebook

import androidx.compose.runtime.MutableState

internal class CollapseCityMenu(
    private val cityExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setCityExpanded(cityExpanded, false)
    }
}
