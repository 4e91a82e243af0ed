/*
 * A newer version of the app offered by the backend: what the update dialog shows and where the
 * APK is downloaded from.
 */
package br.com.zalranix.app.update

import com.google.gson.annotations.SerializedName

data class UpdateInfo(
    @SerializedName("version_code") val versionCode: Int,
    @SerializedName("version_name") val versionName: String,
    @SerializedName("apk_url") val apkUrl: String,
)
