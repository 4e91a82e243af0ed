/*
 * One category of the panel's live, movie or series catalog, read from snake_case keys.
 */
package br.com.zalranix.app.data

import com.google.gson.annotations.SerializedName

data class XtreamCategory(
    @SerializedName("category_id") val categoryId: String?,
    @SerializedName("category_name") val categoryName: String?,
)
