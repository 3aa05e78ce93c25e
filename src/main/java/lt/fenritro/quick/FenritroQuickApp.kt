package lt.fenritro.quick

import androidx.compose.runtime.Composable

/**
 * The main window's content: the app theme around the navigation.
 */
@Composable
fun FenritroQuickApp() {
    ComposableSingletons.themedNavigation()
}
