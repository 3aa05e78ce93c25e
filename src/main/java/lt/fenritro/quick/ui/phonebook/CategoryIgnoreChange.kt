package lt.fenritro.quick.ui.phonebook

// Change handler that ignores the entered text.
internal object CategoryIgnoreChange : (String) -> Unit {
    /**
     * Discards every value passed in, and being a single object it is the same instance on each
     * call.
     */
    override fun invoke(it: String) {
    }
}
