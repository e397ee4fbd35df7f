/*
 * Content-type selector that returns null for whatever item it gets.
 */
package ai.valbevo.scout.ui.connect

/** Default no-content-type provider. */
object NullItemContentType : (Any?) -> Any? {
    /**
     * The item is never read, so a null item gives the same result.
     */
    override fun invoke(item: Any?): Any? = null
}
