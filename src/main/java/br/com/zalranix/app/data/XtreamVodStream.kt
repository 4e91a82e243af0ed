/*
 * Holds one VOD entry from an Xtream-style JSON reply, with Gson mapping snake_case keys onto
 * nullable fields.
 */
package br.com.zalranix.app.data

import com.google.gson.annotations.SerializedName

data class XtreamVodStream(
    @SerializedName("stream_id") val streamId: Int?,
    val name: String?,
    @SerializedName("stream_icon") val streamIcon: String?,
    @SerializedName("category_id") val categoryId: String?,
    @SerializedName("container_extension") val containerExtension: String?,
    val rating: String?
)
