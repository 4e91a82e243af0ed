/*
 * Gson model of a session: required token plus nullable expires_at, kept as raw text.
 */
package br.com.zalranix.app.data

import com.google.gson.annotations.SerializedName

data class SessionDto(
    val token: String,
    @SerializedName("expires_at") val expiresAt: String?
)
