/*
 * Ignores its argument and always returns null, so no item gets a content type.
 */
package lt.fenritro.quick.ui.phonebook

internal object NoContentType : Function1<Any?, Nothing?> {

    override fun invoke(item: Any?): Nothing? = null
}
