/*
 * Returns a lead's id, held as one shared object instance.
 */
package lt.fenritro.quick.ui.phonebook

import lt.fenritro.quick.data.entity.LeadEntity

internal object LeadIdSelector : Function1<LeadEntity, Int> {

    override fun invoke(lead: LeadEntity): Int = lead.id
}
