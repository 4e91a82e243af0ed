/*
 * Applies the key function to the entry at the given index; invalid indices throw.
 */
package br.com.zalranix.app.ui

import br.com.zalranix.app.data.CatalogEntry

class LiveChannelListKey(
    private val key: (CatalogEntry) -> Any,
    private val items: List<CatalogEntry>,
) : Function1<Int, Any> {

    override fun invoke(index: Int): Any = key(items.get(index))
}
