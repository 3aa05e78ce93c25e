/*
 * Supplies one fixed Lithuanian text label as composable row content.
 */
package lt.fenritro.quick.ui.billing

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver type lets it fill a Material3 Button content slot.
 */
val refreshStatusLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "Atnaujinti statusą")
}
