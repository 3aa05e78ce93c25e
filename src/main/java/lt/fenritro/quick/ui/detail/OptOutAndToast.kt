/*
 * Registers an opt-out for the lead and, only once that suspending call returns, shows a short
 * confirmation toast.
 */
package lt.fenritro.quick.ui.detail

import android.content.Context
import android.widget.Toast
import lt.fenritro.quick.QuickApp
import lt.fenritro.quick.data.entity.LeadEntity

private suspend fun optOutAndToast(app: QuickApp, lead: LeadEntity, context: Context) {
    app.repo.optOut(lead.id)
    Toast.makeText(context, "Opt-out užregistruotas", Toast.LENGTH_SHORT).show()
}
