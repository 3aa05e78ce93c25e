/*
 * Callable that navigates the given controller to the phonebook route.
 */
package lt.fenritro.quick.ui.nav

import androidx.navigation.NavHostController

internal class NavToPhonebook(val nav: NavHostController) : () -> Unit { override fun invoke() = nav.navigate("phonebook") }
