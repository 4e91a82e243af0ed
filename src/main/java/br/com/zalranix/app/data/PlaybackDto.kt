/*
 * Playback connection details: a required server URL, username and password, with an optional
 * type.
 */
package br.com.zalranix.app.data

import com.google.gson.annotations.SerializedName

data class PlaybackDto(
    val type: String?,
    @SerializedName("server_url") val serverUrl: String,
    val username: String,
    val password: String
)
