/*
 * Outgoing request with a required type and title and optional details.
 */
package br.com.zalranix.app.data

data class ZalranixRequestBody(
    val type: String,
    val title: String,
    val details: String? = null,
)
