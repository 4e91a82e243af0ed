/*
 * Loads the request list from the service into Compose state, storing the exception message, or a
 * default text, when the call fails.
 */
package br.com.zalranix.app.ui

import androidx.compose.runtime.MutableState
import br.com.zalranix.app.data.ZalranixRequestItemDto
import br.com.zalranix.app.data.ZalranixRequestService

internal suspend fun loadMyRequests(
    requestService: ZalranixRequestService,
    myRequests: MutableState<List<ZalranixRequestItemDto>>,
    myRequestsError: MutableState<String?>,
    requestsLoading: MutableState<Boolean>
) {
    runCatching { requestService.list() }
        .onSuccess { myRequests.value = it }
        .onFailure { myRequestsError.value = it.message ?: "Não foi possível carregar seus chamados." }
    // Runs after either outcome, so the loading flag always clears.
    requestsLoading.value = false
}
