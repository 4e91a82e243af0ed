/*
 * Gson model for a status reply: success flag, nullable device_id and support_code strings, and
 * nullable account state.
 */
package br.com.zalranix.app.data

import com.google.gson.annotations.SerializedName

data class StatusResponse(
    val success: Boolean,
    @SerializedName("device_id") val deviceId: String?,
    @SerializedName("support_code") val supportCode: String?,
    val account: AccountStateDto?
)
