/*
 * Gives every episode a null content type, so all list items are treated as one kind.
 */
package br.com.zalranix.app.ui

import br.com.zalranix.app.data.SeriesEpisodeEntry

object CompactEpisodeListNoContentType : (SeriesEpisodeEntry) -> Any? {

    override fun invoke(value: SeriesEpisodeEntry): Any? =
        null
}
