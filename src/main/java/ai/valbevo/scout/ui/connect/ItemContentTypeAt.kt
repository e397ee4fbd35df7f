package ai.valbevo.scout.ui.connect

/** Maps an index to the item's content type. */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Reads items at call time, so the list must still hold index i.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
