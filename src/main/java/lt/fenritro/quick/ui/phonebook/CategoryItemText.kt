/*
 * Shows one category string, unchanged, as the text of an entry in CategoryDropdownItems.
 */
package lt.fenritro.quick.ui.phonebook

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun CategoryItemText(c: String) {
    Text(c)
}
