/*
 * Draws one lead from the server's DTO as a card of four text lines that is tapped as a whole,
 * with "—" shown in place of a missing name, follow-up date or phone.
 */
package lt.fenritro.quick.ui.followups

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import lt.fenritro.quick.api.LeadDto
import lt.fenritro.quick.ui.theme.amber
import lt.fenritro.quick.ui.theme.muted

/**
 * One due follow-up: name, place, the planned date and the phone; the whole card is the tap target.
 */
@Composable
internal fun LeadCard(l: LeadDto, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(Modifier.padding(12.dp)) {
            Text(l.businessName ?: "—", fontSize = 16.sp)
            // Only the non-null values of city and category are joined, so a lead with just one of
            // them shows no separator and a lead with neither shows an empty line.
            Text(listOfNotNull(l.city, l.category).joinToString(" · "), color = muted, fontSize = 12.sp)
            // take(10) keeps the first ten characters of the stored value, which is the date part
            // of an ISO-style timestamp; a shorter string is shown whole.
            Text("Follow-up: ${l.nextFollowUpAt?.take(10) ?: "—"}", color = amber, fontSize = 12.sp)
            Text("☎ ${l.phone ?: "—"}", fontSize = 12.sp)
        }
    }
}
