/*
 * Retrofit client of the IPTV panel's Xtream-style player_api.php: the categories of each section,
 * the live channels, movies and series of one category, one series' episodes and one channel's
 * guide. Every call
 * sends the playback username and password.
 */
package br.com.zalranix.app.data

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

interface XtreamClient {
    @GET("player_api.php?action=get_live_categories")
    suspend fun liveCategories(@Query("username") username: String, @Query("password") password: String): List<XtreamCategory>

    @GET("player_api.php?action=get_vod_categories")
    suspend fun vodCategories(@Query("username") username: String, @Query("password") password: String): List<XtreamCategory>

    @GET("player_api.php?action=get_series_categories")
    suspend fun seriesCategories(@Query("username") username: String, @Query("password") password: String): List<XtreamCategory>

    @GET("player_api.php?action=get_live_streams")
    suspend fun liveStreams(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("category_id") categoryId: String,
    ): List<XtreamLiveStream>

    @GET("player_api.php?action=get_vod_streams")
    suspend fun vodStreams(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("category_id") categoryId: String,
    ): List<XtreamVodStream>

    @GET("player_api.php?action=get_series")
    suspend fun series(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("category_id") categoryId: String,
    ): List<XtreamSeries>

    @GET("player_api.php?action=get_series_info")
    suspend fun seriesInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("series_id") seriesId: Int,
    ): XtreamSeriesInfo

    @GET("player_api.php?action=get_simple_data_table")
    suspend fun epg(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("stream_id") streamId: Int,
    ): XtreamEpg

    companion object {
        /**
         * The server URL is the panel's root, with or without a trailing slash.
         */
        fun create(serverUrl: String): XtreamClient = Retrofit.Builder()
            .baseUrl(serverUrl.trimEnd('/') + "/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(XtreamClient::class.java)
    }
}
