/*
 * Fetches the follow-up leads once from the API and shows them with a back link and a count
 * header. One effect writes three pieces of remembered state: loading, error and leads. The body
 * then shows exactly one of these: a spinner, an error text, an empty message or a lazy list of
 * cards. Tapping a card passes that lead's id to onOpen.
 */
package lt.fenritro.quick.ui.followups

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import lt.fenritro.quick.api.ApiClient
import lt.fenritro.quick.api.LeadDto
import lt.fenritro.quick.ui.theme.green
import lt.fenritro.quick.ui.theme.muted

@Composable
fun FollowUpsScreen(onBack: () -> Unit, onOpen: (Int) -> Unit) {
    // loading starts as true, so the first frame shows the spinner before the effect has run.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var leads by remember { mutableStateOf<List<LeadDto>>(emptyList()) }
    // Because the key is Unit, the fetch runs once when the screen enters composition and does not
    // run again on recomposition.
    LaunchedEffect(Unit) {
        loading = true; error = null
        // A null followUps field becomes an empty list. If the call fails, leads keeps its old
        // value and error gets the message, or the fixed text when the message is null. The
        // finally block clears loading on both paths.
        try { leads = ApiClient.service.followUps().followUps ?: emptyList() } catch (e: Exception) { error = e.message ?: "Nepavyko užkrauti" } finally { loading = false }
    }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text("← Grįžti", color = green, fontSize = 14.sp, modifier = Modifier.clickable { onBack() })
        Text("Follow-ups", fontSize = 22.sp, modifier = Modifier.padding(top = 8.dp, bottom = 4.dp))
        // The count reads leads directly, so it shows 0 while loading and after a failed first
        // load.
        Text("${leads.size} laukiančių kontaktų", color = muted, fontSize = 13.sp)
        // The order sets priority: loading hides an error, and an error hides the empty message.
        when {
            loading -> CircularProgressIndicator(modifier = Modifier.padding(top = 24.dp))
            error != null -> Text(error!!, color = muted, modifier = Modifier.padding(top = 16.dp))
            leads.isEmpty() -> Text("Nėra suplanuotų follow-up", color = muted, modifier = Modifier.padding(top = 16.dp))
            else -> LazyColumn(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keying items by id keeps each item's state tied to its lead when the list order
                // changes.
                items(leads, key = { it.id }) { l ->
                    LeadCard(l, onClick = { onOpen(l.id) })
                }
            }
        }
    }
}
