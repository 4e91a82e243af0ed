/*
 * Looks the item up by index in the captured list before asking for its type, so an out-of-range
 * index throws.
 */
package br.com.zalranix.app.ui

// Maps an item index to the content type of the item at that position.
internal class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items.get(index))
}
