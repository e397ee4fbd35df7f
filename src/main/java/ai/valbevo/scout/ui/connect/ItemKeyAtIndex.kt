package ai.valbevo.scout.ui.connect

/** Maps an index to the item's key when a [key] selector is provided. */
class ItemKeyAtIndex(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
