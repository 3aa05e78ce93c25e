/*
 * Draws the category dropdown's trailing icon, its expanded look taken from
 * isCatExpanded(catExpanded), the same state the menu handlers set.
 */
package lt.fenritro.quick.ui.phonebook

import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun CategoryTrailingIcon(catExpanded: MutableState<Boolean>) {
    ExposedDropdownMenuDefaults.TrailingIcon(
        expanded = isCatExpanded(catExpanded)
    )
}
