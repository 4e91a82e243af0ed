/*
 * Gson-mapped reply of the access check, holding account state, playback data, subscription lists
 * and the selected list id.
 */
package br.com.zalranix.app.data

import com.google.gson.annotations.SerializedName

data class AccessResponse(
    val success: Boolean,
    val account: AccountStateDto?,
    val playback: PlaybackDto?,
    val lists: List<SubscriptionListDto> = emptyList(),
    @SerializedName("selected_list_id") val selectedListId: Long? = null,
)
