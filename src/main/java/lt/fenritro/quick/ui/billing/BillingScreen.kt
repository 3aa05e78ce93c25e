/*
 * Shows the user's subscription and lets them start a paid checkout. On first composition it
 * fetches the status from ApiClient.service.billingStatus() into local Compose state, and a
 * spinner shows while loading is true. Once loaded, it shows the plan, the expiry date and a beta
 * note. When billing is enabled, it also lists one button per paid plan. A button asks the server
 * for checkout and opens the returned URL in a Custom Tab. A refresh button reruns the same fetch.
 */
package lt.fenritro.quick.ui.billing

import android.net.Uri
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import lt.fenritro.quick.api.ApiClient
import lt.fenritro.quick.api.BillingCheckoutRequest
import lt.fenritro.quick.api.SubscriptionStatus
import lt.fenritro.quick.ui.theme.green
import lt.fenritro.quick.ui.theme.muted

@Composable
fun BillingScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Coroutines launched here are cancelled when the screen leaves composition, so pending
    // requests stop updating state.
    val scope = rememberCoroutineScope()
    // Starts true so the spinner shows at once, before the first fetch has even been launched.
    var loading by remember { mutableStateOf(true) }
    var checkoutLoading by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<SubscriptionStatus?>(null) }

    // Errors are swallowed, so a failed fetch keeps the previous status and only clears the
    // spinner.
    fun refresh() {
        scope.launch {
            loading = true
            try { status = ApiClient.service.billingStatus() } catch (_: Exception) {}
            finally { loading = false }
        }
    }

    // The constant Unit key runs the fetch once on entering composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { refresh() }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("← Grįžti", color = green, fontSize = 14.sp, modifier = Modifier.clickable { onBack() })
        Text("Prenumerata", fontSize = 22.sp, modifier = Modifier.padding(top = 8.dp, bottom = 16.dp))

        if (loading) {
            CircularProgressIndicator()
        } else {
            // While status is null, the rest of the column is skipped, including the refresh
            // button and privacy link.
            val s = status ?: return@Column

            Text("Planas: ${s.planName}", fontSize = 18.sp)
            // Shows the first ten characters of the expiry text, or the whole text if it is
            // shorter, and nothing when it is null.
            s.expiresAt?.let { exp ->
                Text("Galioja iki: ${exp.take(10)}", fontSize = 13.sp, color = muted)
            }
            if (s.betaFree) {
                Text(
                    "Beta metu visi planai nemokami ✓",
                    fontSize = 13.sp,
                    color = green,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }

            // The condition excludes betaFree, so the beta note and the checkout buttons never
            // appear together.
            if (s.billingEnabled && !s.betaFree) {
                Text(
                    "Atnaujinkite per Paysera:",
                    fontSize = 14.sp,
                    modifier = Modifier.padding(top = 20.dp, bottom = 8.dp)
                )
                // Plans whose key is exactly "free" get no button.
                s.availablePlans.filter { it.key != "free" }.forEach { plan ->
                    OutlinedButton(
                        onClick = {
                            scope.launch {
                                // One shared flag disables every plan button while any checkout
                                // request is pending.
                                checkoutLoading = true
                                try {
                                    val r = ApiClient.service.billingCheckout(BillingCheckoutRequest(plan.key))
                                    // Both conditions must hold: success true with a blank
                                    // redirectUrl still falls through to the toast, showing
                                    // r.error or the fallback text.
                                    if (r.success && !r.redirectUrl.isNullOrBlank()) {
                                        CustomTabsIntent.Builder().build()
                                            .launchUrl(context, Uri.parse(r.redirectUrl))
                                    } else {
                                        Toast.makeText(context, r.error ?: "Nepavyko", Toast.LENGTH_LONG).show()
                                    }
                                } catch (e: Exception) {
                                    // Any exception during the request lands here, with its
                                    // message or a fallback shown.
                                    Toast.makeText(context, e.message ?: "Klaida", Toast.LENGTH_LONG).show()
                                } finally {
                                    // Runs on success, failure and exception alike, so the buttons
                                    // are always re-enabled.
                                    checkoutLoading = false
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        enabled = !checkoutLoading
                    ) { Text("${plan.name} — ${plan.priceEur} €/mėn") }
                }
            }

            OutlinedButton(onClick = { refresh() }, modifier = Modifier.padding(top = 12.dp), content = refreshStatusLabel)

            Text(
                "Privatumo politika",
                fontSize = 13.sp,
                color = green,
                modifier = Modifier
                    .padding(top = 24.dp)
                    .clickable {
                        // Opens a fixed privacy page in a Custom Tab, independent of the loaded
                        // status.
                        CustomTabsIntent.Builder().build()
                            .launchUrl(context, Uri.parse("https://app.example/privatumo-politika"))
                    }
            )
        }
    }
}
