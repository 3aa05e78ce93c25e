/*
 * Callable that navigates the given controller to the delivery route.
 */
package lt.fenritro.quick.ui.nav

import androidx.navigation.NavHostController

internal class NavToDelivery(val nav: NavHostController) : () -> Unit { override fun invoke() = nav.navigate("delivery") }
