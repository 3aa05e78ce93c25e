/*
 * Shows a statistics screen that loads two server summaries when it first appears and lists their
 * counts as label and value rows. The remembered state (loading flag, both responses, one error
 * message) is filled by the launched effect, and the column re-reads it on each recomposition.
 * While loading, only the header and a spinner are drawn. Afterwards each section appears only if
 * its response arrived.
 */
package lt.fenritro.quick.ui.stats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import lt.fenritro.quick.api.ApiClient
import lt.fenritro.quick.api.RoiResponse
import lt.fenritro.quick.api.StatsResponse
import lt.fenritro.quick.ui.theme.green
import lt.fenritro.quick.ui.theme.muted

@Composable
fun StatsScreen(onBack: () -> Unit) {
    // Starts true so the very first frame shows the spinner, before the effect has run.
    var loading by remember { mutableStateOf(true) }
    var stats by remember { mutableStateOf<StatsResponse?>(null) }
    var roi by remember { mutableStateOf<RoiResponse?>(null) }
    // One slot serves both requests, so if both fail the roi message, written last, is the one
    // shown. A null exception message falls back to the fixed text.
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, the effect runs once while the screen stays composed. Leaving the screen and
    // coming back loads everything again.
    LaunchedEffect(Unit) {
        loading = true
        try {
            // The two requests run in sequence, each on its own, so a failed one leaves only its
            // section empty and its error shown.
            try { stats = ApiClient.service.engineStats() } catch (e: Exception) { error = e.message ?: "Nepavyko užkrauti" }
            try { roi = ApiClient.service.roi() } catch (e: Exception) { error = e.message ?: "Nepavyko užkrauti" }
        } finally {
            // Being in finally, the spinner is cleared however the block ends.
            loading = false
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Text(
            "← Grįžti",
            color = green,
            fontSize = 14.sp,
            modifier = Modifier.clickable { onBack() }
        )
        Text(
            "Statistika & ROI",
            fontSize = 22.sp,
            modifier = Modifier.padding(top = 8.dp, bottom = 16.dp)
        )
        if (loading) {
            CircularProgressIndicator()
            // Ends the column's content early, so the error and data are not drawn under the
            // spinner, while the back link and title above still show.
            return@Column
        }
        error?.let { Text(it, color = muted, modifier = Modifier.padding(bottom = 8.dp)) }
        // A null response skips its whole section, so after a failed request only the error line
        // and the other section remain.
        stats?.let { st ->
            StatRow("Lead'ai iš viso", st.leadsTotal.toString())
            StatRow("Karšti lead'ai", st.leadsHot.toString())
            StatRow("Su telefonu", st.withPhone.toString())
            StatRow("SMS eilėje", st.smsQueued.toString())
        }
        roi?.let { r ->
            Text(
                "Konversijos",
                fontSize = 16.sp,
                modifier = Modifier.padding(top = 20.dp, bottom = 8.dp)
            )
            StatRow("Susisiekta", r.leadsContacted.toString())
            StatRow("Domina", r.leadsInterested.toString())
            // Only this value is coloured green, marking conversions as the headline figure.
            StatRow("Konvertuota", r.leadsConverted.toString(), highlight = true)
            StatRow("Opt-out", r.leadsOptOut.toString())
            StatRow("SMS išsiųsta", r.smsSent.toString())
            StatRow("SMS pristatyta", r.smsDelivered.toString())
            StatRow("Nuorodų paspaudimai", r.shortlinkClicks.toString())
        }
    }
}

@Composable
private fun StatRow(label: String, value: String, highlight: Boolean = false) {
    // SpaceBetween keeps the label at the left edge and the value at the right edge across the
    // full width.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(label, color = muted, fontSize = 14.sp)
        Text(value, color = if (highlight) green else Color.White, fontSize = 14.sp)
    }
}
