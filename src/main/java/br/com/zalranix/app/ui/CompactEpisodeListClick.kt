/*
 * Binds one episode to the episode callback, giving a no-argument click handler that always
 * forwards that same episode.
 */
package br.com.zalranix.app.ui

import br.com.zalranix.app.data.SeriesEpisodeEntry

internal class CompactEpisodeListClick(
    private val onEpisode: (SeriesEpisodeEntry) -> Unit,
    private val episode: SeriesEpisodeEntry
) : () -> Unit {

    override fun invoke() {
        onEpisode(episode)
    }
}
