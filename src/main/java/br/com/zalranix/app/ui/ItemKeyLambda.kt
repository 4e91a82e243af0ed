/*
 * Looks the item up by index in the captured list, so an out-of-range index throws.
 */
package br.com.zalranix.app.ui

// Maps an item index to the key of the item at that position.
internal class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    /**
     * The index must lie within items.
     */
    override fun invoke(index: Int) = key(items.get(index))
}
