/*
 * Handler for one category entry: stores its string c in category, then sets catExpanded false.
 */
package lt.fenritro.quick.ui.phonebook

import androidx.compose.runtime.MutableState

internal class SelectCategory(
    private val c: String,
    private val category: MutableState<String>,
    private val catExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setCategory(category, c)
        setCatExpanded(catExpanded, false)
    }
}
