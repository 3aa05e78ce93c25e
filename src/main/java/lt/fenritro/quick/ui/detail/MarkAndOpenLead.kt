package lt.fenritro.quick.ui.detail

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import lt.fenritro.quick.QuickApp
import lt.fenritro.quick.data.entity.LeadEntity

/**
 * Logs an "OPEN" action for the lead, then opens its map page, or its website when it has none.
 */
internal suspend fun markAndOpenLead(app: QuickApp, l: LeadEntity, ctx: Context) {
    app.repo.logAction(l.id, "OPEN")
    val url = l.googleMapsUrl?.takeIf { it.isNotBlank() } ?: l.website?.takeIf { it.isNotBlank() }
    if (url == null) {
        Toast.makeText(ctx, "Nėra nuorodos", Toast.LENGTH_SHORT).show()
        return
    }
    ctx.startActivity(Intent(Intent.ACTION_VIEW, browsableUri(url)))
}

/** A stored address without a scheme ("www.…") opens as https, which a browser can handle. */
internal fun browsableUri(url: String): Uri = Uri.parse(url).let { if (it.scheme == null) Uri.parse("https://$url") else it }
