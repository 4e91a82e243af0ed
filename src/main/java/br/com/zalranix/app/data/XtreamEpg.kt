/*
 * The panel's get_simple_data_table reply: the guide listings of one channel, with base64 titles
 * and descriptions and unix timestamps as text.
 */
package br.com.zalranix.app.data

import com.google.gson.annotations.SerializedName

data class XtreamEpg(
    @SerializedName("epg_listings") val listings: List<XtreamEpgListing>?,
)

data class XtreamEpgListing(
    val title: String?,
    val description: String?,
    @SerializedName("start_timestamp") val startTimestamp: Long?,
    @SerializedName("stop_timestamp") val stopTimestamp: Long?,
    @SerializedName("has_archive") val hasArchive: Int?,
)
