package ai.valbevo.scout.ui.connect

/** Default no-stable-key provider for [items]. */
object NullItemKey : (Any?) -> Any? {
    /**
     * Null for every item, so no item supplies a key of its own.
     */
    override fun invoke(item: Any?): Any? = null
}
