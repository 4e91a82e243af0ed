/*
 * Gson model for a renewal reply: success flag, optional account state and nullable renewal_url.
 */
package br.com.zalranix.app.data

import com.google.gson.annotations.SerializedName

data class RenewalResponse(
    val success: Boolean,
    val account: AccountStateDto?,
    @SerializedName("renewal_url") val renewalUrl: String?
)
