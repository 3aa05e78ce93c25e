/*
 * Callable that navigates the given controller to the broadcast route.
 */
package lt.fenritro.quick.ui.nav

import androidx.navigation.NavHostController

internal class NavToBroadcast(val nav: NavHostController) : () -> Unit { override fun invoke() = nav.navigate("broadcast") }
