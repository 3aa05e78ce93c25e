/*
 * Shows lead records in a RecyclerView, one row each, with the name, the city and category, phone
 * and email badges, and a selection checkbox. `submit` replaces the whole list and redraws every
 * row. `bind` fills a recycled row and passes row taps and checkbox changes to the two constructor
 * callbacks.
 */
package lt.fenritro.quick

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import lt.fenritro.quick.api.LeadDto
import lt.fenritro.quick.databinding.ItemLeadBinding

/**
 * Potencialių klientų sąrašo adapteris; leidžia pažymėti įrašus automatiniam režimui.
 */
class LeadAdapter(
    private val onClick: (LeadDto) -> Unit,
    private val onToggleSelect: (LeadDto, Boolean) -> Unit,
) : RecyclerView.Adapter<LeadAdapter.VH>() {

    private var items: List<LeadDto> = emptyList()

    fun submit(list: List<LeadDto>) {
        items = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemLeadBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(items[position])

    inner class VH(private val b: ItemLeadBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(lead: LeadDto) {
            b.nameText.text = lead.businessName ?: "—"
            // Only non-null parts are joined. For example, city "Vilnius" with a null category
            // gives "Vilnius", and both null gives empty text.
            b.metaText.text = listOfNotNull(lead.city, lead.category).joinToString(" · ")
            // The badge shows if either the flag is set or a non-blank phone is present.
            b.badgePhone.isVisible = lead.hasPhone || !lead.phone.isNullOrBlank()
            b.badgeEmail.isVisible = lead.hasEmail || !lead.email.isNullOrBlank()
            // Clears the old listener first, because this row may be recycled. Otherwise setting
            // `isChecked` would report the change for the previously bound lead.
            b.selectCheck.setOnCheckedChangeListener(null)
            b.selectCheck.isChecked = lead.selectedForAuto
            b.selectCheck.setOnCheckedChangeListener { _, checked ->
                onToggleSelect(lead, checked)
            }
            b.root.setOnClickListener { onClick(lead) }
        }
    }
}
