/*
 * Pairing outcome read from snake_case keys; the Kotlin constructor defaults both flags to false
 * and leaves the message nullable.
 */
package br.com.zalranix.app.data

import com.google.gson.annotations.SerializedName

data class PairingDto(
    @SerializedName("sigma_called") val sigmaCalled: Boolean = false,
    @SerializedName("trial_created") val trialCreated: Boolean = false,
    val message: String?
)
