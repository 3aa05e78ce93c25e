package lt.fenritro.quick

import androidx.compose.runtime.Composable
import lt.fenritro.quick.ui.nav.AppNav
import lt.fenritro.quick.ui.theme.ZvalgasTheme

object ComposableSingletons {
    /**
     * Kept as one object; lambda2 passes it to ZvalgasTheme as content.
     */
    val lambda1: @Composable (() -> Unit) =       @Composable {
          AppNav()
      }

    // Navigacija apgaubta programos tema
    val lambda2: @Composable (() -> Unit) = @Composable {
        ZvalgasTheme(lambda1)
    }
}
