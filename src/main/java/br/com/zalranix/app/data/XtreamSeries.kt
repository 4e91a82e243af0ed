/*
 * One series from the panel's get_series reply.
 */
package br.com.zalranix.app.data

import com.google.gson.annotations.SerializedName

data class XtreamSeries(
    @SerializedName("series_id") val seriesId: Int?,
    val name: String?,
    val cover: String?,
    @SerializedName("category_id") val categoryId: String?,
    val rating: String?,
)
