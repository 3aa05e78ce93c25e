/*
 * Builds the app's home menu, which shows the signed-in user's label, the offline lead count, the
 * status of background lead sync and a return-on-investment summary, above a column of navigation
 * and action buttons. Lead count comes from a repository flow, sync status from a WorkManager
 * LiveData observer, and follow-up count plus ROI from one fetch when the screen enters
 * composition. A change in sync status text starts a separate effect that shows a toast. Logout
 * and password change run in the composition's coroutine scope, and the password dialog is a
 * private composable whose fields live only while it is shown.
 */
package lt.fenritro.quick.ui.home

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Observer
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.launch
import lt.fenritro.quick.LoginActivity
import lt.fenritro.quick.QuickApp
import lt.fenritro.quick.api.ApiClient
import lt.fenritro.quick.api.ChangePasswordRequest
import lt.fenritro.quick.api.RoiResponse
import lt.fenritro.quick.data.repo.CrmRepository
import lt.fenritro.quick.ui.theme.green
import lt.fenritro.quick.ui.theme.muted

/**
 * Navigation lambdas come from the caller; the follow-ups button reuses onPhonebook unless given
 * its own, and the delivery, stats and billing buttons do nothing unless handlers are passed.
 */
@Composable
fun HomeScreen(
    onPhonebook: () -> Unit,
    onBroadcast: () -> Unit,
    onTemplates: () -> Unit,
    onTasks: () -> Unit,
    onFollowUps: () -> Unit = onPhonebook,
    onDelivery: () -> Unit = {},
    onStats: () -> Unit = {},
    onBilling: () -> Unit = {}
) {
    val context = LocalContext.current
    // The hard cast throws ClassCastException if the application object is not QuickApp, so this
    // screen must run inside that application.
    val app = context.applicationContext as QuickApp
    // Shows 0 until the flow emits its first value, then recomposes on each later emission.
    val offlineCount by app.repo.leads.countFlow().collectAsState(initial = 0)
    val scope = rememberCoroutineScope()
    // Computed once and kept across recompositions, so a later session change is not shown; with
    // neither name nor email it is an empty string.
    val userLabel = remember { app.session.userName ?: app.session.userEmail ?: "" }
    var showChangePassword by remember { mutableStateOf(false) }
    var followUpCount by remember { mutableIntStateOf(0) }
    var roi by remember { mutableStateOf<RoiResponse?>(null) }
    var syncStatus by remember { mutableStateOf("") }

    // Observe background lead sync status (WorkManager)
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner removes the old observer and registers a fresh
    // one; observing through the owner delivers updates only while it is at least started.
    DisposableEffect(lifecycleOwner) {
        val workInfoLiveData = WorkManager.getInstance(context)
            .getWorkInfosForUniqueWorkLiveData(CrmRepository.SYNC_WORK_NAME)
        val observer = Observer<List<WorkInfo>> { infos ->
            val info = infos.firstOrNull()
            // Enqueued work already counts as syncing; blocked and cancelled states clear the
            // text.
            syncStatus = when (info?.state) {
                WorkInfo.State.RUNNING, WorkInfo.State.ENQUEUED -> "Sinchronizuojama…"
                WorkInfo.State.SUCCEEDED -> "Sinchronizuota ✓"
                WorkInfo.State.FAILED -> "Sinchronizacija nepavyko"
                else -> ""
            }
        }
        workInfoLiveData.observe(lifecycleOwner, observer)
        onDispose { workInfoLiveData.removeObserver(observer) }
    }

    // Toast when lead sync finishes (success or failure)
    LaunchedEffect(syncStatus) {
        // Matches the exact strings set by the observer above, so editing either text means
        // editing both. Because the effect is keyed on the text, a toast appears only when the
        // status changes to one of these values.
        when (syncStatus) {
            "Sinchronizuota ✓" -> Toast.makeText(context, "Kontaktai atnaujinti", Toast.LENGTH_SHORT).show()
            "Sinchronizacija nepavyko" -> Toast.makeText(context, "Sinchronizacija nepavyko — bandykite vėliau", Toast.LENGTH_SHORT).show()
        }
    }

    // Runs once per entry into composition, fetching the follow-up count first and the ROI second.
    LaunchedEffect(Unit) {
        followUpCount = app.repo.fetchFollowUpCount()
        roi = app.repo.fetchRoi()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Greitos · Žvalgas", fontSize = 24.sp)
        Text("v4.3.0 · $userLabel", color = muted, fontSize = 13.sp)
        Text("Offline kontaktai: $offlineCount", color = green, fontSize = 14.sp)
        // Blank status means no known work or a state with no message, so no empty row is drawn.
        if (syncStatus.isNotBlank()) {
            Text(syncStatus, color = muted, fontSize = 12.sp)
        }
        // Drawn only after fetchRoi has returned a non-null response.
        roi?.let { r ->
            Text(
                "ROI: ${r.leadsConverted} konv. · ${r.smsSent} SMS · ${r.shortlinkClicks} paspaudimai",
                color = muted, fontSize = 12.sp
            )
        }

        Button(onClick = onPhonebook, modifier = Modifier.fillMaxWidth()) {
            Text("\uD83D\uDCDD Surašyti klientus")
        }
        // Hidden while the count is zero, including before the fetch completes.
        if (followUpCount > 0) {
            OutlinedButton(onClick = onFollowUps, modifier = Modifier.fillMaxWidth()) {
                Text("\uD83D\uDCC5 Follow-ups ($followUpCount)")
            }
        }
        OutlinedButton(onClick = onBilling, modifier = Modifier.fillMaxWidth()) {
            Text("\uD83D\uDCB3 Mokėjimai")
        }
        OutlinedButton(onClick = onStats, modifier = Modifier.fillMaxWidth()) {
            Text("\uD83D\uDCC8 Statistika / Kampanijos")
        }
        // Only enqueues work; the status line above is updated by the WorkManager observer, not by
        // this click.
        OutlinedButton(
            onClick = { app.repo.enqueueSync(forceFull = true) },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("\uD83D\uDCC7 Sinchronizuoti kontaktus dabar")
        }
        Button(onClick = onBroadcast, modifier = Modifier.fillMaxWidth()) {
            Text("\uD83D\uDCE3 Broadcast kampanija")
        }
        OutlinedButton(onClick = onTemplates, modifier = Modifier.fillMaxWidth()) {
            Text("\uD83D\uDCDD SMS šablonai")
        }
        OutlinedButton(onClick = onDelivery, modifier = Modifier.fillMaxWidth()) {
            Text("\uD83D\uDCCA Pristatymo ataskaita")
        }
        OutlinedButton(onClick = onTasks, modifier = Modifier.fillMaxWidth()) {
            Text("\uD83D\uDCCB Užduotys iš Tomo")
        }
        OutlinedButton(onClick = { showChangePassword = true }, modifier = Modifier.fillMaxWidth()) {
            Text("\uD83D\uDD12 Pakeisti slaptažodį")
        }

        TextButton(onClick = {
            scope.launch {
                // runCatching discards any failure of the server logout, so the local session is
                // cleared even when the call fails.
                runCatching { ApiClient.service.logout() }
                app.session.clear()
                // If the context is not an Activity, the session is still cleared but no
                // navigation happens.
                val activity = context as? Activity
                if (activity != null) {
                    activity.startActivity(Intent(activity, LoginActivity::class.java))
                    // Finishing removes this screen from the back stack so Back cannot return to
                    // it after logout.
                    activity.finish()
                }
            }
        }) { Text("Atsijungti") }
    }

    // The dialog stays composed while the flag is true; only Cancel, dismissal or a successful
    // change sets it back to false.
    if (showChangePassword) {
        ChangePasswordDialog(
            onDismiss = { showChangePassword = false },
            onSubmit = { current, new, confirm ->
                scope.launch {
                    try {
                        val res = ApiClient.service.changePassword(
                            ChangePasswordRequest(current, new, confirm)
                        )
                        // Falls back to the default text when the response carries no message.
                        Toast.makeText(context, res.message ?: "Slaptažodis pakeistas", Toast.LENGTH_LONG).show()
                        showChangePassword = false
                    } catch (e: Exception) {
                        // On failure the dialog stays open, so the entered values remain for
                        // another try.
                        Toast.makeText(context, e.message ?: "Nepavyko pakeisti", Toast.LENGTH_LONG).show()
                    }
                }
            }
        )
    }
}

/**
 * Hands the three field values to onSubmit exactly as typed; any checking of them is left to the
 * caller.
 */
@Composable
private fun ChangePasswordDialog(
    onDismiss: () -> Unit,
    onSubmit: (String, String, String) -> Unit
) {
    // Field state belongs to the dialog, so it starts empty each time the dialog is shown again.
    var current by remember { mutableStateOf("") }
    var new by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onSubmit(current, new, confirm) }) { Text("Išsaugoti") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Atšaukti") } },
        title = { Text("Pakeisti slaptažodį") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The transformation masks only what is displayed; the state still holds the plain
                // text passed to onSubmit.
                OutlinedTextField(value = current, onValueChange = { current = it },
                    label = { Text("Dabartinis") }, visualTransformation = PasswordVisualTransformation(),
                    singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = new, onValueChange = { new = it },
                    label = { Text("Naujas") }, visualTransformation = PasswordVisualTransformation(),
                    singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = confirm, onValueChange = { confirm = it },
                    label = { Text("Pakartoti") }, visualTransformation = PasswordVisualTransformation(),
                    singleLine = true, modifier = Modifier.fillMaxWidth())
            }
        }
    )
}
