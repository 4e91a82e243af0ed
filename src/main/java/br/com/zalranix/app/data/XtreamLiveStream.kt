/*
 * One live channel from the panel's get_live_streams reply.
 */
package br.com.zalranix.app.data

import com.google.gson.annotations.SerializedName

data class XtreamLiveStream(
    @SerializedName("stream_id") val streamId: Int?,
    val name: String?,
    @SerializedName("stream_icon") val streamIcon: String?,
    @SerializedName("category_id") val categoryId: String?,
)
