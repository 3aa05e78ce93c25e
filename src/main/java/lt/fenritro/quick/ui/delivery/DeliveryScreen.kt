/*
 * Shows a scrollable log of SMS delivery records read from the application's repository, with a
 * back button above it. The screen collects the repository's recent-deliveries flow as state and
 * redraws whenever it emits. Each row shows lead, phone and status, a shortened message body and a
 * formatted timestamp.
 */
package lt.fenritro.quick.ui.delivery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import lt.fenritro.quick.QuickApp
import lt.fenritro.quick.ui.theme.green
import lt.fenritro.quick.ui.theme.muted

@Composable
fun DeliveryScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // This cast throws if the application class is not QuickApp, for example in a preview.
    val app = ctx.applicationContext as QuickApp
    // The list starts empty, so the first frame reads "0 įrašų" until the flow emits.
    val list by app.repo.deliveries.recent().collectAsState(initial = emptyList())
    val fmt = rememberDateFmt()

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        TextButton(onClick = onBack, content = backLabel)
        Text("SMS pristatymo žurnalas", fontSize = 20.sp)
        Text("${list.size} įrašų (paskutiniai 100)", color = muted, fontSize = 12.sp)
        LazyColumn(
            Modifier
                .fillMaxSize()
                .padding(top = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keying by id keeps row state tied to records as the list changes, so ids must be
            // unique or LazyColumn throws.
            items(list, key = { it.id }) { d ->
                Column(Modifier.fillMaxWidth()) {
                    Text(
                        "#${d.leadId} · ${d.phone} · ${d.status}",
                        fontSize = 13.sp,
                        color = if (d.status == "delivered") green else muted,
                    )
                    // The body is first cut to 120 characters, then maxLines limits it to two
                    // rendered lines.
                    Text(
                        d.body.take(120),
                        color = muted,
                        fontSize = 11.sp,
                        maxLines = 2,
                    )
                    // The timestamp is read as epoch milliseconds.
                    Text(fmt.format(Date(d.timestamp)), color = muted, fontSize = 10.sp)
                }
            }
        }
    }
}

@Composable
private fun rememberDateFmt() = remember {
    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
}
