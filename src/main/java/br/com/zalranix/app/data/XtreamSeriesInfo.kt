/*
 * The panel's get_series_info reply: the episodes of one series keyed by season number.
 */
package br.com.zalranix.app.data

import com.google.gson.annotations.SerializedName

data class XtreamSeriesInfo(
    val episodes: Map<String, List<XtreamEpisode>>?,
)

data class XtreamEpisode(
    val id: String?,
    @SerializedName("episode_num") val episodeNumber: Int?,
    val title: String?,
    @SerializedName("container_extension") val containerExtension: String?,
    val info: XtreamEpisodeInfo?,
)

data class XtreamEpisodeInfo(
    @SerializedName("movie_image") val movieImage: String?,
    val rating: String?,
)
