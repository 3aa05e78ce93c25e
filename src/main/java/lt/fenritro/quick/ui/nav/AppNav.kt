/*
 * Builds the app's navigation: a scaffold with a four-tab bottom bar around a NavHost that maps
 * route strings to screens. The route read from the controller's back stack decides both whether
 * the bar shows and which tab is selected. Screens never get the controller itself; they get
 * callbacks that push a route, pop the stack, or, for tasks, start an activity.
 */
package lt.fenritro.quick.ui.nav

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.ListAlt
import androidx.compose.material.icons.filled.QueuePlayNext
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import lt.fenritro.quick.ui.billing.BillingScreen
import lt.fenritro.quick.ui.broadcast.BroadcastScreen
import lt.fenritro.quick.ui.delivery.DeliveryScreen
import lt.fenritro.quick.ui.detail.LeadDetailScreen
import lt.fenritro.quick.ui.followups.FollowUpsScreen
import lt.fenritro.quick.ui.home.HomeScreen
import lt.fenritro.quick.ui.phonebook.PhonebookScreen
import lt.fenritro.quick.ui.stats.StatsScreen
import lt.fenritro.quick.ui.templates.TemplatesScreen

@Composable
fun AppNav() {
  val nav = rememberNavController()
  // Observed as state, so the bar and the selected tab recompose whenever the back stack changes.
  val backstack by nav.currentBackStackEntryAsState()
  // Before the first entry exists this is the empty string, which matches no tab and keeps the bar
  // hidden. For a lead the destination route is the pattern lead/{id}, not lead/42, so the bar is
  // hidden there too.
  val route = backstack?.destination?.route ?: ""
  // The bottom bar is shown only on the four main tabs
  val bottom = route in setOf("home","phonebook","templates","broadcast")
  val ctx = LocalContext.current

  Scaffold(
    bottomBar = {
      if (bottom) {
        NavigationBar {
          // launchSingleTop stops a second copy when that tab is already on top, so tapping home
          // while on home leaves the stack unchanged; entries below are kept.
          NavigationBarItem(selected = route=="home", onClick = { nav.navigate("home") { launchSingleTop=true } }, icon = { Icon(Icons.Default.Home, null) }, label = { Text("Pradžia") })
          NavigationBarItem(selected = route=="phonebook", onClick = { nav.navigate("phonebook") { launchSingleTop=true } }, icon = { Icon(Icons.Default.Contacts, null) }, label = { Text("Kontaktai") })
          NavigationBarItem(selected = route=="templates", onClick = { nav.navigate("templates") { launchSingleTop=true } }, icon = { Icon(Icons.Default.ListAlt, null) }, label = { Text("Šablonai") })
          NavigationBarItem(selected = route=="broadcast", onClick = { nav.navigate("broadcast") { launchSingleTop=true } }, icon = { Icon(Icons.Default.QueuePlayNext, null) }, label = { Text("Broadcast") })
        }
      }
    }
  ) { pad ->
    NavHost(navController = nav, startDestination = "home", modifier = Modifier.padding(pad)) {
      composable("home") {
        // Unlike bottom bar taps, these destinations are pushed without launchSingleTop, and
        // onTasks leaves this host by starting an activity.
        HomeScreen(
          onPhonebook = NavToPhonebook(nav),
          onBroadcast = NavToBroadcast(nav),
          onTemplates = NavToTemplates(nav),
          onTasks = StartMainActivity(ctx),
          onFollowUps = NavToFollowups(nav),
          onDelivery = NavToDelivery(nav),
          onStats = NavToStats(nav),
          onBilling = { nav.navigate("billing") }
        )
      }
      // The lead id becomes the path segment, so id 7 navigates to lead/7.
      composable("phonebook") { PhonebookScreen(onOpen = { nav.navigate("lead/$it") }) }
      composable("templates") { TemplatesScreen() }
      composable("broadcast") { BroadcastScreen() }
      // Secondary screens go back with popBackStack, returning to whichever screen pushed them.
      composable("followups") { FollowUpsScreen(onBack = { nav.popBackStack() }, onOpen = { nav.navigate("lead/$it") }) }
      composable("delivery") { DeliveryScreen(onBack = { nav.popBackStack() }) }
      composable("stats") { StatsScreen(onBack = { nav.popBackStack() }) }
      composable("billing") { BillingScreen(onBack = { nav.popBackStack() }) }
      // The id segment is parsed as an Int; if the arguments bundle is missing, the screen
      // receives 0.
      composable("lead/{id}", arguments = listOf(navArgument("id") { type = NavType.IntType })) { entry ->
        LeadDetailScreen(leadId = entry.arguments?.getInt("id") ?: 0, onBack = { nav.popBackStack() })
      }
    }
  }
}
