/*
 * Handler for one city entry: stores its string c in city, then sets cityExpanded false.
 */
package lt.fenritro.quick.ui.phonebook

import androidx.compose.runtime.MutableState

internal class SelectCity(
    private val c: String,
    private val city: MutableState<String>,
    private val cityExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setCity(city, c)
        setCityExpanded(cityExpanded, false)
    }
}
