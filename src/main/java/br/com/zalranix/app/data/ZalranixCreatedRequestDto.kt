/*
 * Gson target for a created request; every field is nullable and defaults to null, so absent JSON
 * keys stay null and snake_case keys map through SerializedName.
 */
package br.com.zalranix.app.data

import com.google.gson.annotations.SerializedName

data class ZalranixCreatedRequestDto(
    val id: Long? = null,
    @SerializedName("ticket_number") val ticketNumber: String? = null,
    val type: String? = null,
    @SerializedName("type_label") val typeLabel: String? = null,
    val title: String? = null,
    val status: String? = null,
    @SerializedName("status_label") val statusLabel: String? = null,
    val limit: Int? = null,
    @SerializedName("open_count") val openCount: Int? = null,
    val remaining: Int? = null,
    val message: String? = null,
)
