/*
 * Builds an SMS campaign from local Room leads and hands it to BroadcastSmsService. The chosen
 * mode and filter drive loadTargets, which reads leads and drops opted-out ones. A LaunchedEffect
 * keeps the recipient count current. start runs the same query again when sending, renders the
 * selected template for each lead with its short link, and starts the service with a JSON queue. A
 * receiver, registered while the screen is shown, turns the service's pause broadcast into a
 * dialog that resumes or stops sending through plain startService intents.
 */
package lt.fenritro.quick.ui.broadcast

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch
import lt.fenritro.quick.QuickApp
import lt.fenritro.quick.data.entity.LeadEntity
import lt.fenritro.quick.data.repo.TemplateRenderer
import lt.fenritro.quick.sms.BroadcastSmsService
import lt.fenritro.quick.ui.theme.muted

/**
 * Private at top level, so only code in this file can use these modes.
 */
private enum class TargetMode { SELECTED, ALL, CITY, CATEGORY }

/**
 * getValue throws for a mode without an entry, so every TargetMode needs a label here.
 */
private val MODE_LABELS = mapOf(
    TargetMode.SELECTED to "Pažymėti", TargetMode.ALL to "Visi",
    TargetMode.CITY to "Miestas", TargetMode.CATEGORY to "Kategorija",
)

/**
 * SMS campaign: the target picks leads from Room, each text is the chosen template rendered for
 * its lead with the lead's short link, and BroadcastSmsService sends the queue. When the service
 * pauses after 50 messages, a dialog offers to go on.
 */
@Composable
fun BroadcastScreen() {
    val ctx = LocalContext.current
    val app = ctx.applicationContext as QuickApp
    val scope = rememberCoroutineScope()
    var mode by remember { mutableStateOf(TargetMode.SELECTED) }
    var filter by remember { mutableStateOf("") }
    var templateId by remember { mutableStateOf<Long?>(null) }
    var targets by remember { mutableStateOf<List<LeadEntity>>(emptyList()) }
    var status by remember { mutableStateOf("") }
    var pausedAt by remember { mutableStateOf<Int?>(null) }
    // remember keeps one Flow per composition, so recomposition does not start a new query. Each
    // list is empty until the first emission.
    val templates by remember { app.repo.smsTemplates.all() }.collectAsState(initial = emptyList())
    val cities by remember { app.repo.leads.cities() }.collectAsState(initial = emptyList())
    val categories by remember { app.repo.leads.categories() }.collectAsState(initial = emptyList())
    // A null or stale templateId falls back to the first template. With no templates, template is
    // null and sending is disabled.
    val template = templates.firstOrNull { it.id == templateId } ?: templates.firstOrNull()
    // A city or category target needs its value; without it the query would match every lead.
    val needsFilter = mode == TargetMode.CITY || mode == TargetMode.CATEGORY
    // For example, CITY with no city picked gives ready false even though targets holds every
    // lead.
    val ready = template != null && targets.isNotEmpty() && (!needsFilter || filter.isNotBlank())

    // Restarts on every mode or filter change and cancels a load still running for the old values.
    // targets feeds the recipient count and ready.
    LaunchedEffect(mode, filter) { targets = loadTargets(app, mode, filter) }

    fun send(action: String) = ctx.startService(Intent(ctx, BroadcastSmsService::class.java).setAction(action))

    fun start() {
        val t = template ?: return
        scope.launch {
            // The query runs again instead of reusing targets, so the queue reflects Room at send
            // time. ensureShortUrl is awaited for each lead in turn before its text is rendered,
            // and a null phone becomes an empty string.
            val items = loadTargets(app, mode, filter).map { l ->
                Triple(l.id, l.phone.orEmpty(), TemplateRenderer.render(t.body, l, app.repo.ensureShortUrl(l)))
            }
            ContextCompat.startForegroundService(
                ctx,
                Intent(ctx, BroadcastSmsService::class.java)
                    .setAction(BroadcastSmsService.ACTION_START)
                    .putExtra(BroadcastSmsService.EXTRA_QUEUE, BroadcastSmsService.queueJson(items)),
            )
            status = "Paleista: ${items.size} SMS"
        }
    }

    // On a grant, start runs, the same path the button takes when the permission is already held.
    val smsPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) start() else status = "Reikia leidimo siųsti SMS"
    }

    // Keyed on Unit, so the receiver is registered once when the screen enters composition and
    // removed when it leaves. It is not exported, so other apps cannot deliver this action to it.
    DisposableEffect(Unit) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A broadcast without the "sent" extra still opens the dialog, showing 0.
                pausedAt = intent.getIntExtra("sent", 0)
            }
        }
        ContextCompat.registerReceiver(
            ctx, receiver, IntentFilter(BroadcastSmsService.ACTION_PAUSE_PROMPT), ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        onDispose { ctx.unregisterReceiver(receiver) }
    }

    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Broadcast kampanija", fontSize = 20.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Picking a mode clears filter, so a city value is never sent as a category.
            TargetMode.entries.forEach { m ->
                FilterChip(selected = mode == m, onClick = { mode = m; filter = "" }, label = { Text(MODE_LABELS.getValue(m)) })
            }
        }
        if (needsFilter) {
            ChipRow(if (mode == TargetMode.CITY) cities else categories, filter) { filter = it }
        }
        Text("Šablonas", color = muted, fontSize = 12.sp)
        // Selection is by title, so with duplicate titles the first matching template is chosen.
        ChipRow(templates.map { it.title }, template?.title.orEmpty()) { title ->
            templateId = templates.firstOrNull { it.title == title }?.id
        }
        Text("Gavėjų: ${targets.size}", fontSize = 14.sp)
        Button(
            onClick = {
                if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
                    start()
                } else {
                    smsPermission.launch(Manifest.permission.SEND_SMS)
                }
            },
            enabled = ready,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Pradėti siuntimą") }
        OutlinedButton(onClick = { send(BroadcastSmsService.ACTION_STOP); status = "Sustabdyta" }, modifier = Modifier.fillMaxWidth()) {
            Text("Stabdyti")
        }
        if (status.isNotBlank()) Text(status, color = muted, fontSize = 12.sp)
    }

    // onDismissRequest does nothing, so back or an outside tap leaves the dialog open; both
    // buttons clear pausedAt to close it.
    pausedAt?.let { sent ->
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Pristabdyta") },
            text = { Text("Išsiųsta $sent SMS. Tęsti siuntimą?") },
            confirmButton = { TextButton(onClick = { send(BroadcastSmsService.ACTION_RESUME); pausedAt = null }) { Text("Tęsti") } },
            dismissButton = {
                TextButton(onClick = { send(BroadcastSmsService.ACTION_STOP); pausedAt = null; status = "Sustabdyta" }) { Text("Stabdyti") }
            },
        )
    }
}

@Composable
private fun ChipRow(options: List<String>, selected: String, onPick: (String) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // A chip is selected by string equality with selected, so an empty selected marks no chip
        // unless an option is empty too.
        options.forEach { o -> FilterChip(selected = o == selected, onClick = { onPick(o) }, label = { Text(o) }) }
    }
}

/**
 * ALL passes two empty values, the same call CITY and CATEGORY make before a value is picked. A
 * lead is kept only when optedOutAt is null or blank and its status is not "opt_out"; either mark
 * alone excludes it.
 */
private suspend fun loadTargets(app: QuickApp, mode: TargetMode, filter: String): List<LeadEntity> = when (mode) {
    TargetMode.SELECTED -> app.repo.leads.selectedForBroadcast()
    TargetMode.ALL -> app.repo.leads.forBroadcast("", "")
    TargetMode.CITY -> app.repo.leads.forBroadcast(filter, "")
    TargetMode.CATEGORY -> app.repo.leads.forBroadcast("", filter)
}.filter { it.optedOutAt.isNullOrBlank() && it.status != "opt_out" }
