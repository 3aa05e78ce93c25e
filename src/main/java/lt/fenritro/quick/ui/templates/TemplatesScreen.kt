/*
 * Lets the user write SMS and email templates, preview them and save them both locally and to the
 * server. The tab index picks which kind the shared title, subject and body fields are saved as.
 * Saving first upserts into the local repository, then uploads the entity with the id that the
 * upsert returned. The two lists below show the stored templates, collected from repository flows.
 */
package lt.fenritro.quick.ui.templates

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import lt.fenritro.quick.QuickApp
import lt.fenritro.quick.data.entity.EmailTemplateEntity
import lt.fenritro.quick.data.entity.LeadEntity
import lt.fenritro.quick.data.entity.SmsTemplateEntity
import lt.fenritro.quick.data.repo.TemplateRenderer
import lt.fenritro.quick.ui.theme.muted

@Composable
fun TemplatesScreen() {
    val ctx = LocalContext.current
    val app = ctx.applicationContext as QuickApp
    val scope = rememberCoroutineScope()
    // 0 means the SMS tab and 1 means the email tab; switching tabs keeps the typed text, so a
    // draft carries over to the other kind.
    var tab by remember { mutableIntStateOf(0) }
    // Starts as an empty list, so the lists stay blank until each flow emits its first value.
    val smsTemplates by app.repo.smsTemplates.all().collectAsState(initial = emptyList())
    val emailTemplates by app.repo.emailTemplates.all().collectAsState(initial = emptyList())

    var title by remember { mutableStateOf("") }
    var subject by remember { mutableStateOf("") }
    var body by remember { mutableStateOf("") }

    // Sample lead used only to render the preview
    val demo = remember {
        LeadEntity(
            id = 0,
            category = "Kirpykla",
            city = "Vilnius",
            businessName = "Grožio salonas Aura",
            shortUrl = "https://r.links.example/demo",
        )
    }

    // The Unit key runs this once, when the screen first enters composition. Seeding runs before
    // the server sync, so the sync always follows the seeding step.
    LaunchedEffect(Unit) {
        app.repo.seedDefaultTemplatesIfEmpty(app.getSharedPreferences("zvalgas_sync", Context.MODE_PRIVATE))
        app.repo.syncTemplatesFromServer()
    }

    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Šablonų valdymas", fontSize = 20.sp)
        Text(
            "Tokenai: {{company_name}} {{city}} {{category}} {{short_url}} {{contact_name}}",
            color = muted,
            fontSize = 11.sp,
        )

        TabRow(selectedTabIndex = tab) {
            Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("SMS") })
            Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("El. laiškas") })
        }

        OutlinedTextField(title, { title = it }, label = { Text("Pavadinimas") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        if (tab == 1) {
            OutlinedTextField(subject, { subject = it }, label = { Text("Tema") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        }
        // Both this field and the LazyColumn have weight(1f), so they split the leftover height
        // equally.
        OutlinedTextField(body, { body = it }, label = { Text("Turinys") }, modifier = Modifier.fillMaxWidth().weight(1f))

        Text(
            "Preview: ${TemplateRenderer.render(body.ifBlank { subject }, demo)}",
            color = muted,
            fontSize = 11.sp,
            maxLines = 3,
        )

        Button(
            onClick = {
                scope.launch {
                    if (tab == 0) {
                        // A blank title falls back to "SMS"; the email branch falls back to
                        // "Email" in the same way.
                        val t = SmsTemplateEntity(title = title.ifBlank { "SMS" }, body = body)
                        // Upload with the id assigned by the local database
                        val id = app.repo.smsTemplates.upsert(t)
                        // Sends a copy carrying the id returned by upsert, so the server record
                        // holds the same id as the local row.
                        app.repo.saveSmsTemplateToServer(t.copy(id = id))
                    } else {
                        val e = EmailTemplateEntity(title = title.ifBlank { "Email" }, subject = subject, body = body)
                        val id = app.repo.emailTemplates.upsert(e)
                        app.repo.saveEmailTemplateToServer(e.copy(id = id))
                    }
                    // The fields are cleared, and the toast is shown, only after both the local
                    // and the server calls have returned.
                    title = ""; subject = ""; body = ""
                    Toast.makeText(ctx, "Išsaugota ir sinchronizuota", Toast.LENGTH_SHORT).show()
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Išsaugoti") }

        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (tab == 0) {
                // Compose requires each key in a lazy list to be unique, so two templates with the
                // same id would break this list. Only the first 80 characters of each body are
                // shown.
                items(smsTemplates, key = { it.id }) { t ->
                    Text("• ${t.title}: ${t.body.take(80)}", fontSize = 12.sp)
                }
            } else {
                // Email rows show the subject rather than the body.
                items(emailTemplates, key = { it.id }) { t ->
                    Text("• ${t.title}: ${t.subject}", fontSize = 12.sp)
                }
            }
        }
    }
}
