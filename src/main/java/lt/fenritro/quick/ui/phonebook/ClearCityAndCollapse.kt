/*
 * Handler for the "—" entry: writes an empty city, then sets cityExpanded false to close the menu.
 */
package lt.fenritro.quick.ui.phonebook

import androidx.compose.runtime.MutableState

internal class ClearCityAndCollapse(
    private val city: MutableState<String>,
    private val cityExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setCity(city, "")
        setCityExpanded(cityExpanded, false)
    }
}
