/*
 * Callable that navigates the given controller to the followups route.
 */
package lt.fenritro.quick.ui.nav

import androidx.navigation.NavHostController

internal class NavToFollowups(val nav: NavHostController) : () -> Unit { override fun invoke() = nav.navigate("followups") }
