/*
 * Account state from the server, mapped by Gson with snake_case keys renamed through
 * SerializedName; the expiry stays a raw string, and the remaining time is in seconds.
 */
package br.com.zalranix.app.data

import com.google.gson.annotations.SerializedName

data class AccountStateDto(
    val status: String?,
    val active: Boolean = false,
    val trial: Boolean = false,
    val expired: Boolean = false,
    @SerializedName("expires_at") val expiresAt: String?,
    @SerializedName("remaining_seconds") val remainingSeconds: Long?,
    @SerializedName("renewal_available") val renewalAvailable: Boolean = false,
)
