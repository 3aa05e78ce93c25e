/*
 * Shows one lead from the app repository and lets the user edit its status, notes, follow-up date
 * and message drafts, then contact it by call, SMS or email through system intents. The lead comes
 * from an observed flow; its fields seed local Compose state once per lead id, and every later
 * edit lives only in that local state until an action passes it to a helper that writes it back,
 * after which the flow re-emits the stored row. While the screen is shown, a CallWrapTracker is
 * registered, and when it reports this lead a bottom sheet offers three call outcomes, each
 * writing to the repository and mirroring what it stored into the local state.
 */
package lt.fenritro.quick.ui.detail

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import lt.fenritro.quick.QuickApp
import lt.fenritro.quick.call.CallWrapTracker
import lt.fenritro.quick.data.entity.FollowUp
import lt.fenritro.quick.data.repo.LeadMapper
import lt.fenritro.quick.ui.theme.amber
import lt.fenritro.quick.ui.theme.blue
import lt.fenritro.quick.ui.theme.green
import lt.fenritro.quick.ui.theme.muted
import lt.fenritro.quick.ui.theme.pink
import lt.fenritro.quick.ui.theme.surface
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Pairs of stored status key and on-screen label; the keys are what `status` holds and what
 * actions receive, the labels only feed the dropdown.
 */
private val STATUSES = listOf("new" to "Naujas", "contacted" to "Susisiekta", "interested" to "Domina", "rejected" to "Atmesta", "opt_out" to "Opt-out")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LeadDetailScreen(leadId: Int, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val app = ctx.applicationContext as QuickApp
    val scope = rememberCoroutineScope()
    // Keyed on leadId so a new id swaps to a new flow; the initial null drives the loading branch
    // below until the first row arrives.
    val lead by remember(leadId) { app.repo.leads.observe(leadId) }.collectAsState(initial = null)
    // The vars below are on-screen drafts. They start as placeholders and are overwritten from the
    // lead by the LaunchedEffect, not on every emission.
    var showWrap by remember { mutableStateOf(false) }
    var smsBody by remember { mutableStateOf("") }
    var emailBody by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("new") }
    var nextFollowUp by remember { mutableStateOf("") }
    var statusExpanded by remember { mutableStateOf(false) }
    var aiGenerating by remember { mutableStateOf(false) }

    // Runs after the CALL_PHONE request whether or not it was granted: the attempt is recorded and
    // the outbound mark set either way. A grant places the call directly with ACTION_CALL, while a
    // refusal falls back to ACTION_DIAL, which only opens the dialer with the number filled in and
    // needs no permission.
    val callPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val l = lead ?: return@rememberLauncherForActivityResult
        val phone = l.phone ?: return@rememberLauncherForActivityResult
        scope.launch { recordCallAttempt(app, l) }
        CallWrapTracker.markOutbound(l.id)
        if (granted) {
            ctx.startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$phone")))
        } else {
            ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
        }
    }

    // The grant result is ignored because ACTION_SENDTO only hands the text to a messaging app, so
    // the same record-and-open sequence as the direct SMS button runs after any answer.
    val smsPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ ->
        val l = lead ?: return@rememberLauncherForActivityResult
        val phone = l.phone ?: return@rememberLauncherForActivityResult
        scope.launch {
            // Passes the current drafts, so the recorded SMS attempt carries whatever the user
            // typed, not the stored values.
            recordSmsAttempt(app, l, smsBody, status, notes, nextFollowUp)
        }
        val i = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$phone"))
        // "sms_body" is the extra messaging apps read to prefill the message text.
        i.putExtra("sms_body", smsBody)
        ctx.startActivity(i)
    }

    // Keyed on the id rather than the row, so it fires when the lead first loads (null to id) and
    // not when a save re-emits the same lead; otherwise each repository write would overwrite
    // unsaved edits in the fields.
    LaunchedEffect(lead?.id) {
        lead?.let {
            smsBody = it.smsBody ?: ""
            emailBody = it.emailBody ?: ""
            notes = it.notes ?: ""
            status = it.status ?: "new"
            // Keeps only the first ten characters, so a stored value of the form
            // YYYY-MM-DDThh:mm:ssZ becomes YYYY-MM-DD, the same shape todayIso and tomorrowIso
            // produce for the chip comparison.
            nextFollowUp = it.nextFollowUpAt?.take(10).orEmpty()
        }
    }

    // Keyed on leadId so a different lead gets a new tracker. The callback ignores reports for
    // other ids, so only a wrap-up for this lead opens the sheet.
    DisposableEffect(leadId) {
        val tracker = CallWrapTracker(ctx) { lid ->
            if (lid == leadId) showWrap = true
        }
        tracker.start(leadId)
        onDispose {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; runCatching keeps disposal from crashing in that case.
            runCatching {
                ctx.unregisterReceiver(tracker)
            }
        }
    }

    val l = lead
    // All remember calls and effects above run before this early return, so the composition keeps
    // the same call order on the loading pass and on the loaded pass.
    if (l == null) {
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            TextButton(onClick = onBack) { Text("←", color = muted) }
            Text("Kraunama…", color = muted)
        }
        return
    }

    val pain = LeadMapper.painPoints(l)
    // Either a non-blank opt-out timestamp or the opt_out status counts; the flag disables the
    // status menu, the AI button, the auto checkbox, the contact buttons and hides the open
    // button.
    val optedOut = l.optedOutAt?.isNotBlank() == true || l.status == "opt_out"

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        TextButton(onClick = onBack) { Text("←  atgal", color = muted) }
        Text(l.businessName, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 2)
        Text(
            "${l.city ?: "—"} · ${l.category ?: "—"}",
            color = muted,
            fontSize = 12.sp,
            maxLines = 1,
        )
        if (!l.website.isNullOrBlank()) {
            Text(
                l.website,
                color = blue,
                fontSize = 11.sp,
                maxLines = 1,
                modifier = Modifier.clickable {
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, browsableUri(l.website)))
                },
            )
        }
        // With no pain points the line shows a no-booking marker only when the lead lacks a
        // booking system, otherwise a dash; with pain points only the first two are shown, joined
        // by " · ".
        val pains = if (pain.isEmpty()) {
            if (!l.hasBookingSystem) "[❌ No Online Booking]" else "—"
        } else {
            pain.take(2).joinToString(" · ")
        }
        Text(pains, color = amber, fontSize = 11.sp, maxLines = 1)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("☎ ${l.phone ?: "—"}", color = green, fontSize = 12.sp, maxLines = 1)
            Text("✉ ${l.email ?: "—"}", color = blue, fontSize = 11.sp, maxLines = 1)
        }
        // take(16) keeps an ISO timestamp up to the minute (YYYY-MM-DDThh:mm) and the T becomes a
        // space; a missing timestamp shows a dash.
        Text(
            "Skambutis: ${l.lastCallAt?.take(16)?.replace('T', ' ') ?: "—"} · SMS: ${l.lastSmsActionAt?.take(16)?.replace('T', ' ') ?: "—"} · Email: ${l.lastEmailActionAt?.take(16)?.replace('T', ' ') ?: "—"}",
            color = muted,
            fontSize = 10.sp,
            maxLines = 2,
        )

        ExposedDropdownMenuBox(
            expanded = statusExpanded,
            onExpandedChange = { statusExpanded = it },
        ) {
            // A status key not in STATUSES is shown as the raw key instead of a blank field.
            val label = STATUSES.firstOrNull { it.first == status }?.second ?: status
            // Read-only with a no-op onValueChange: the field only anchors the menu, and status
            // changes come solely from the menu items.
            OutlinedTextField(
                value = label,
                onValueChange = {},
                readOnly = true,
                label = { Text("Statusas") },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(statusExpanded) },
                modifier = Modifier.menuAnchor().fillMaxWidth(),
                enabled = !optedOut,
            )
            ExposedDropdownMenu(expanded = statusExpanded, onDismissRequest = { statusExpanded = false }) {
                // Picking an item changes only local state; nothing is written until an action
                // that takes `status` runs.
                STATUSES.forEach { (key, lbl) ->
                    DropdownMenuItem(
                        text = { Text(lbl) },
                        onClick = { status = key; statusExpanded = false },
                    )
                }
            }
        }

        OutlinedTextField(
            value = notes,
            onValueChange = { notes = it },
            label = { Text("Pastabos") },
            modifier = Modifier.fillMaxWidth(),
            minLines = 2,
            textStyle = TextStyle(fontSize = 12.sp),
        )
        Text("Sekantis follow-up", color = muted, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Selection is recomputed against the current day on every recomposition, so a date
            // typed into the field below also lights up the matching chip.
            FilterChip(
                selected = nextFollowUp == todayIso(),
                onClick = {
                    nextFollowUp = todayIso()
                },
                label = { Text("Šiandien") },
            )
            FilterChip(
                selected = nextFollowUp == tomorrowIso(),
                onClick = {
                    nextFollowUp = tomorrowIso()
                },
                label = { Text("Rytoj") },
            )
            // Selected whenever the field is blank, which is also the state when the lead has no
            // follow-up stored.
            FilterChip(
                selected = nextFollowUp.isBlank(),
                onClick = { nextFollowUp = "" },
                label = { Text("Niekada") },
            )
        }
        // Free text with no format check here; whatever is typed is passed on to the save helpers
        // as is.
        OutlinedTextField(
            value = nextFollowUp,
            onValueChange = { nextFollowUp = it },
            label = { Text("Data (YYYY-MM-DD)") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(fontSize = 12.sp),
        )
        OutlinedTextField(
            value = smsBody,
            onValueChange = { smsBody = it },
            label = { Text("SMS žinutė (LT)") },
            modifier = Modifier.fillMaxWidth().height(100.dp),
            textStyle = TextStyle(fontSize = 12.sp),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The helper gets setters for the generating flag and the SMS draft, so the button
            // disables itself and shows progress while it runs and the result lands in the
            // editable field.
            OutlinedButton(
                onClick = {
                    scope.launch { generateAiSms(app, l, ctx, setGenerating = { aiGenerating = it }, applySms = { smsBody = it }) }
                },
                enabled = !aiGenerating && !optedOut,
            ) {
                Text(if (aiGenerating) "Generuojama…" else "🤖 AI SMS", fontSize = 11.sp)
            }
        }
        OutlinedTextField(
            value = emailBody,
            onValueChange = { emailBody = it },
            label = { Text("Email tekstas") },
            modifier = Modifier.fillMaxWidth().height(80.dp),
            textStyle = TextStyle(fontSize = 12.sp),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Checked state comes from the stored lead, not local state, so the box changes only
            // after autoSetup writes and the flow re-emits. The status setter lets the helper push
            // a status it chose back onto the screen.
            Checkbox(
                checked = l.selectedForAuto,
                onCheckedChange = { checked ->
                    scope.launch {
                        autoSetup(app, l, checked, smsBody, status, notes, nextFollowUp, emailBody) { status = it }
                    }
                },
                enabled = !optedOut,
            )
            Text("Auto sąrašas", fontSize = 11.sp)
            Spacer(Modifier.weight(1f))
            // Sends every current draft (SMS, email, notes, status, follow-up) to the helper in
            // one call.
            OutlinedButton(onClick = {
                scope.launch { sendAllAction(app, l, ctx, smsBody, emailBody, notes, status, nextFollowUp) }
            }) { Text("✅ Sutvarkyta", color = green) }
        }
        if (!optedOut) {
            OutlinedButton(
                onClick = {
                    scope.launch { markAndOpenLead(app, l, ctx) }
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = pink),
            ) { Text("⭐  Atidarymas", color = pink) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth().height(54.dp)) {
            // Checks CALL_PHONE first; with it granted the attempt is recorded, the outbound mark
            // set and the call placed directly, in the same order as the permission callback,
            // otherwise the request is launched and that callback finishes the job.
            Button(
                onClick = {
                    val phone = l.phone ?: return@Button
                    val perm = Manifest.permission.CALL_PHONE
                    if (ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED) {
                        scope.launch { recordCallAttempt(app, l) }
                        CallWrapTracker.markOutbound(l.id)
                        ctx.startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$phone")))
                    } else {
                        callPermission.launch(perm)
                    }
                },
                modifier = Modifier.weight(1f).fillMaxSize(),
                enabled = l.hasPhone && !optedOut,
                colors = ButtonDefaults.buttonColors(containerColor = green),
            ) { Text("☎  SKAMBINTI", fontSize = 12.sp) }
            // Blank numbers are skipped here as well as null ones; the enabled flag already
            // depends on hasPhone.
            Button(
                onClick = {
                    val phone = l.phone
                    if (phone.isNullOrBlank()) return@Button
                    val perm = Manifest.permission.SEND_SMS
                    if (ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED) {
                        scope.launch {
                            recordSmsAttempt(app, l, smsBody, status, notes, nextFollowUp)
                        }
                        val i = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${l.phone}"))
                        i.putExtra("sms_body", smsBody)
                        ctx.startActivity(i)
                    } else {
                        smsPermission.launch(perm)
                    }
                },
                modifier = Modifier.weight(1f).fillMaxSize(),
                enabled = l.hasPhone && !optedOut,
                colors = ButtonDefaults.buttonColors(containerColor = blue),
            ) { Text("✉  SMS", fontSize = 12.sp) }
            // Opens a mail app with the address, a fixed subject and the email draft as body; the
            // action is recorded before the app opens.
            Button(
                onClick = {
                    val to = l.email ?: return@Button
                    scope.launch { recordEmailAction(app, l, emailBody, status, notes, nextFollowUp) }
                    val i = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$to"))
                    i.putExtra(Intent.EXTRA_SUBJECT, "demo-service.example")
                    i.putExtra(Intent.EXTRA_TEXT, emailBody)
                    ctx.startActivity(i)
                },
                modifier = Modifier.weight(1f).fillMaxSize(),
                enabled = l.hasEmail && !optedOut,
                colors = ButtonDefaults.buttonColors(containerColor = pink),
            ) { Text("✉  EMAIL", fontSize = 12.sp) }
        }
    }

    // Opened by the tracker callback; each option writes its outcome and closes the sheet, and
    // swiping it away records nothing.
    if (showWrap) {
        ModalBottomSheet(
            onDismissRequest = { showWrap = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            Column(
                Modifier.fillMaxWidth().background(surface).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("Kaip sekėsi pokalbis su ${l.businessName}?", fontWeight = FontWeight.Bold)
                Button(onClick = {
                    scope.launch {
                        // kotlinx Instant.toString() gives an ISO-8601 UTC timestamp, stored here
                        // as the SMS action time.
                        val nowIso = Clock.System.now().toString()
                        app.repo.leads.markContacted(
                            id = l.id,
                            smsAt = nowIso,
                            emailAt = null,
                            nextFollowUpDate = null,
                            notesApp = notes.ifBlank { null },
                            statusApp = "contacted",
                            smsTemplate = smsBody,
                        )
                        // Re-reads the lead after the write and schedules today's reminder only
                        // when the row still has no opt-out timestamp.
                        app.repo.leads.freshById(l.id)?.let { u ->
                            if (u.optedOutAt.isNullOrBlank()) {
                                app.repo.followups.upsert(
                                    FollowUp(
                                        leadId = u.id,
                                        fuDate = LocalDate.now(ZoneId.systemDefault()).toString(),
                                        reminderEnabled = true,
                                    )
                                )
                            }
                        }
                        // Each choice puts what it stored on screen too, so a later save keeps it.
                        status = "contacted"
                        showWrap = false
                    }
                }, modifier = Modifier.fillMaxWidth()) {
                    Text("✅ Atsiliepė – siūlysiu peržiūrą", color = Color.White)
                }
                OutlinedButton(onClick = {
                    scope.launch {
                        // Builds from the stored draft, not the on-screen emailBody: an empty
                        // stored draft becomes EMAIL_TEMPLATE alone, otherwise the template
                        // follows the old text after a blank line.
                        val old = l.emailBody.orEmpty().trim()
                        val txt = if (old.isBlank()) EMAIL_TEMPLATE else "$old\n\n$EMAIL_TEMPLATE"
                        app.repo.leads.saveEmailDraftAndStatus(
                            id = l.id,
                            emailBody = txt,
                            contactedAt = Clock.System.now().toString(),
                            notesApp = notes.ifBlank { null },
                            statusApp = "contacted",
                        )
                        // The composed text is shown in the email field so a later save does not
                        // drop the appended template.
                        emailBody = txt
                        status = "contacted"
                        showWrap = false
                    }
                }, modifier = Modifier.fillMaxWidth()) {
                    Text("✉ Nusiųsiu el. laišką")
                }
                OutlinedButton(onClick = {
                    scope.launch {
                        // The follow-up date is tomorrow in the device's time zone, as YYYY-MM-DD.
                        val nextIso = LocalDate.now(ZoneId.systemDefault()).plusDays(1).toString()
                        // Stores status "new", no contact times and the stored notes and SMS text
                        // rather than the on-screen drafts.
                        app.repo.leads.markContacted(
                            id = l.id,
                            smsAt = null,
                            emailAt = null,
                            nextFollowUpDate = nextIso,
                            notesApp = l.notes,
                            statusApp = "new",
                            smsTemplate = l.smsBody.orEmpty(),
                        )
                        // Also creates a reminder for tomorrow that records the stored SMS text as
                        // the one used.
                        app.repo.followups.upsert(
                            FollowUp(
                                leadId = l.id,
                                fuDate = nextIso,
                                smsTemplateUsed = l.smsBody.orEmpty(),
                                reminderEnabled = true,
                            )
                        )
                        status = "new"
                        // Shows the new date in the field, and the Rytoj chip then reads as
                        // selected.
                        nextFollowUp = nextIso
                        showWrap = false
                    }
                }, modifier = Modifier.fillMaxWidth()) {
                    Text("📅 Grąžinu paskambinti vėliau")
                }
            }
        }
    }
}

/**
 * ISO_LOCAL_DATE yields YYYY-MM-DD in the device's zone, matching the ten-character prefix loaded
 * from the lead.
 */
private fun todayIso(): String = LocalDate.now(ZoneId.systemDefault()).format(DateTimeFormatter.ISO_LOCAL_DATE)

/**
 * Same format as todayIso, one calendar day later; plusDays handles month and year rollover.
 */
internal fun tomorrowIso(): String = LocalDate.now(ZoneId.systemDefault()).plusDays(1).format(DateTimeFormatter.ISO_LOCAL_DATE)
