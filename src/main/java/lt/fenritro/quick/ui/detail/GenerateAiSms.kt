package lt.fenritro.quick.ui.detail

import android.content.Context
import android.widget.Toast
import lt.fenritro.quick.QuickApp
import lt.fenritro.quick.data.entity.LeadEntity

/**
 * Asks the server to write an SMS for the lead and puts it into the draft on screen. The button
 * stays disabled while the request runs; a failed or empty answer leaves the draft as it was.
 */
internal suspend fun generateAiSms(
    app: QuickApp,
    l: LeadEntity,
    ctx: Context,
    setGenerating: (Boolean) -> Unit,
    applySms: (String) -> Unit,
) {
    setGenerating(true)
    try {
        val body = app.repo.generateAiSms(l.id)
        if (body.isNullOrBlank()) {
            Toast.makeText(ctx, "Nepavyko sugeneruoti SMS", Toast.LENGTH_SHORT).show()
        } else {
            applySms(body)
        }
    } finally {
        setGenerating(false)
    }
}
