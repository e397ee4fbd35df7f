package ai.valbevo.scout.ui.connect

/** Maps an index to the item's key. */
class ItemKeyAtPosition(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Same lookup as ItemKeyAtIndex; an out-of-range i throws from List.get.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
