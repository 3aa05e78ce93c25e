/*
 * Maps a list index to the key function's result for the lead at that position.
 */
package lt.fenritro.quick.ui.phonebook

import lt.fenritro.quick.data.entity.LeadEntity

internal class ItemKeyAt(
    private val key: (LeadEntity) -> Any,
    private val items: List<LeadEntity>
) : Function1<Int, Any> {

    override fun invoke(index: Int): Any = key(items[index])
}
