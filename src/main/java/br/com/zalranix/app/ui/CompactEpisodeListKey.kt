/*
 * Turns a per-episode key function into the index-based key a lazy list expects, by looking up the
 * episode in items.
 */
package br.com.zalranix.app.ui

import br.com.zalranix.app.data.SeriesEpisodeEntry

class CompactEpisodeListKey(
    private val key: (SeriesEpisodeEntry) -> Any,
    private val items: List<SeriesEpisodeEntry>
) : (Int) -> Any {

    override fun invoke(index: Int): Any =
        key(items[index])
}
