/*
 * Pairs a success flag with a list of request items, which defaults to empty.
 */
package br.com.zalranix.app.data

data class ZalranixRequestListResponse(
    val success: Boolean = false,
    val requests: List<ZalranixRequestItemDto> = emptyList(),
    val error: String? = null,
    val message: String? = null,
)
