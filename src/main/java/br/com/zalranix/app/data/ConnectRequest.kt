/*
 * Connect call body; Gson serializes three fields under snake_case keys, and platform and
 * appVersion carry defaults.
 */
package br.com.zalranix.app.data

import com.google.gson.annotations.SerializedName

data class ConnectRequest(
    @SerializedName("device_id") val deviceId: String,
    val platform: String = "android",
    val model: String?,
    @SerializedName("android_version") val androidVersion: String?,
    @SerializedName("app_version") val appVersion: String = "0.5.0"
)
