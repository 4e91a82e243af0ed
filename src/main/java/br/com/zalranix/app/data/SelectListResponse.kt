/*
 * Gson model for a list-selection reply; selected_list_id and list are nullable.
 */
package br.com.zalranix.app.data

import com.google.gson.annotations.SerializedName

data class SelectListResponse(
    val success: Boolean,
    @SerializedName("selected_list_id") val selectedListId: Long?,
    val list: SubscriptionListDto?
)
