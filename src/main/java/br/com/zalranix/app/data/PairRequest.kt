/*
 * Body sent to pair a device, written with snake_case keys; platform and app version have fixed
 * defaults, while model and Android version may be null.
 */
package br.com.zalranix.app.data

import com.google.gson.annotations.SerializedName

data class PairRequest(
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("device_fingerprint") val deviceFingerprint: String,
    val platform: String = "android",
    val model: String?,
    @SerializedName("android_version") val androidVersion: String?,
    @SerializedName("app_version") val appVersion: String = "0.16.0"
)
