/*
 * Holds one request item as read from JSON, with snake_case keys mapped by SerializedName. Every
 * property has a default, so a missing key leaves an empty string, zero or null.
 */
package br.com.zalranix.app.data

import com.google.gson.annotations.SerializedName

/**
 * Only details and adminResponse are nullable; the other text fields default to empty strings.
 */
data class ZalranixRequestItemDto(
    val id: Long = 0,
    @SerializedName("ticket_number") val ticketNumber: String = "",
    val type: String = "",
    @SerializedName("type_label") val typeLabel: String = "",
    val title: String = "",
    val details: String? = null,
    val status: String = "",
    @SerializedName("status_label") val statusLabel: String = "",
    @SerializedName("admin_response") val adminResponse: String? = null,
    @SerializedName("created_at") val createdAt: String = "",
    @SerializedName("updated_at") val updatedAt: String = "",
)
