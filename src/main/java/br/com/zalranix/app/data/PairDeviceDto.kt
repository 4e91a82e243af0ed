/*
 * Device record inside a pairing reply, read from snake_case keys; every field may be null.
 */
package br.com.zalranix.app.data

import com.google.gson.annotations.SerializedName

data class PairDeviceDto(
    @SerializedName("device_id") val deviceId: String?,
    @SerializedName("support_code") val supportCode: String?,
    val status: String?
)
