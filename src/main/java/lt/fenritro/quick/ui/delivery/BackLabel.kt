/*
 * Supplies one fixed Lithuanian text label, prefixed with a left arrow, as row content.
 */
package lt.fenritro.quick.ui.delivery

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Because it is a RowScope lambda, it can be passed straight in as Button content.
 */
val backLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "← Atgal")
}
