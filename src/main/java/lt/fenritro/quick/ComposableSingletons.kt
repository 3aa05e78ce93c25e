package lt.fenritro.quick

import androidx.compose.runtime.Composable
import lt.fenritro.quick.ui.nav.AppNav
import lt.fenritro.quick.ui.theme.ZvalgasTheme

object ComposableSingletons {
    /**
     * Kept as one object; themedNavigation passes it to ZvalgasTheme as content.
     */
    val navigation: @Composable (() -> Unit) = @Composable {
        AppNav()
    }

    // Navigacija apgaubta programos tema
    val themedNavigation: @Composable (() -> Unit) = @Composable {
        ZvalgasTheme(navigation)
    }
}
