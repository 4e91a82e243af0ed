/*
 * Describes one series episode by stream id, title and season, with optional image, subtitle and
 * container extension.
 */
package br.com.zalranix.app.data

data class SeriesEpisodeEntry(
    val streamId: String,
    val title: String,
    val season: String,
    val imageUrl: String?,
    val subtitle: String?,
    val containerExtension: String?,
)
