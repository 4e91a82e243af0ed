/*
 * Pairing reply: a success flag plus optional state, device, session and pairing details.
 */
package br.com.zalranix.app.data

data class PairResponse(
    val success: Boolean,
    val state: String?,
    val device: PairDeviceDto?,
    val session: SessionDto?,
    val pairing: PairingDto?
)
