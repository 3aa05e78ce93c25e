/*
 * Fills the city dropdown: a "—" entry that runs ClearCityAndCollapse, then one entry per string
 * from citiesValue, each running SelectCity on the shared city and cityExpanded states.
 */
package lt.fenritro.quick.ui.phonebook

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.CityDropdownItems(
    city: MutableState<String>,
    cityExpanded: MutableState<Boolean>,
    cities: State<List<String>>,
) {
    // First entry clears the selected city.
    DropdownMenuItem(
        text = { Text("—") },
        onClick = remember { ClearCityAndCollapse(city, cityExpanded) }
    )
    // An empty list leaves only the clear entry; remember(c) rebuilds a handler only when its text
    // changes.
    citiesValue(cities).forEach { c ->
        DropdownMenuItem(
            text = { CityItemText(c) },
            onClick = remember(c) { SelectCity(c, city, cityExpanded) }
        )
    }
}
