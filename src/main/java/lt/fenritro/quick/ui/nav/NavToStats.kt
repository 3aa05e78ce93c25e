/*
 * Callable that navigates the given controller to the stats route.
 */
package lt.fenritro.quick.ui.nav

import androidx.navigation.NavHostController

internal class NavToStats(val nav: NavHostController) : () -> Unit { override fun invoke() = nav.navigate("stats") }
