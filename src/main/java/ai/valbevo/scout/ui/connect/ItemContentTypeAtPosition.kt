package ai.valbevo.scout.ui.connect

/** Maps an index to the item's content type. */
class ItemContentTypeAtPosition(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * The selector gets the item, never its index; null items pass through unchanged.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
