/*
 * Pairs a success flag with one optional created request, which defaults to null.
 */
package br.com.zalranix.app.data

data class ZalranixRequestResponse(
    val success: Boolean = false,
    val request: ZalranixCreatedRequestDto? = null,
    val error: String? = null,
    val message: String? = null,
)
