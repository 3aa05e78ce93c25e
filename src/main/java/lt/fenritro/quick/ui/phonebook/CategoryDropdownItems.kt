/*
 * Fills the category dropdown: a "—" entry that runs ClearCategoryAndCollapse, then one entry per
 * string from categoriesValue, each running SelectCategory on the shared category and catExpanded
 * states.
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
internal fun ColumnScope.CategoryDropdownItems(
    category: MutableState<String>,
    catExpanded: MutableState<Boolean>,
    categories: State<List<String>>,
) {
    // First entry clears the selected category.
    DropdownMenuItem(
        text = { Text("—") },
        onClick = remember { ClearCategoryAndCollapse(category, catExpanded) }
    )
    // An empty list leaves only the clear entry; remember(c) rebuilds a handler only when its text
    // changes.
    categoriesValue(categories).forEach { c ->
        DropdownMenuItem(
            text = { CategoryItemText(c) },
            onClick = remember(c) { SelectCategory(c, category, catExpanded) }
        )
    }
}
