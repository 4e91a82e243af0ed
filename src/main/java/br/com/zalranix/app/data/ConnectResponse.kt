/*
 * Connect call result; every field except success may be null.
 */
package br.com.zalranix.app.data

data class ConnectResponse(
    val success: Boolean,
    val state: String?,
    val session: SessionDto?,
    val account: AccountStateDto?,
    val message: String?
)
