/*
 * Turns a per-lead content-type function into a lookup by index over a fixed lead list.
 */
package lt.fenritro.quick.ui.phonebook

import lt.fenritro.quick.data.entity.LeadEntity

internal class ItemContentTypeAt(
    private val contentType: (LeadEntity) -> Any?,
    private val items: List<LeadEntity>
) : Function1<Int, Any?> {

    /**
     * An index outside the list fails at the lookup.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
