/*
 * Turns a per-episode content-type function into index-based form, by looking up the episode at
 * that index in items before applying it.
 */
package br.com.zalranix.app.ui

import br.com.zalranix.app.data.SeriesEpisodeEntry

class CompactEpisodeListContentType(
    private val contentType: (SeriesEpisodeEntry) -> Any?,
    private val items: List<SeriesEpisodeEntry>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
