/*
 * Turns a key selector and an item list into a lookup by index.
 */
package br.com.zalranix.app.ui

// Maps an item index to the key of the item at that position
class ItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * The index must lie within items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
