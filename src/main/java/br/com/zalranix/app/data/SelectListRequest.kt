/*
 * Gson request body that serializes the chosen list's identifier under the list_id key.
 */
package br.com.zalranix.app.data

import com.google.gson.annotations.SerializedName

data class SelectListRequest(
    @SerializedName("list_id") val listId: Long
)
