/*
 * Serves fixed in-memory answers for tests. status, renewal and access all report the same active
 * account. access also returns Xtream playback on serverUrl with the given password, plus the
 * current lists and selection. selectList changes selectedListId, so a later access call reports
 * the new choice, and tests set selectSucceeds or replace lists to drive other outcomes.
 */
package br.com.zalranix.app.support

import br.com.zalranix.app.data.AccessResponse
import br.com.zalranix.app.data.AccountStateDto
import br.com.zalranix.app.data.ConnectRequest
import br.com.zalranix.app.data.ConnectResponse
import br.com.zalranix.app.data.PairRequest
import br.com.zalranix.app.data.PairResponse
import br.com.zalranix.app.data.PlaybackDto
import br.com.zalranix.app.data.RenewalResponse
import br.com.zalranix.app.data.SelectListRequest
import br.com.zalranix.app.data.SelectListResponse
import br.com.zalranix.app.data.StatusResponse
import br.com.zalranix.app.data.SubscriptionListDto
import br.com.zalranix.app.data.ZalranixApi

/**
 * A backend whose account is active, for trying what lies behind the account check: the
 * backend's stand-in always refuses the subscription. Playback goes to serverUrl.
 */
class ActiveAccountApi(private val serverUrl: String, private val password: String = "demo") : ZalranixApi {
    val account = AccountStateDto("active", active = true, trial = false, expired = false, expiresAt = "2027-12-31", remainingSeconds = 86_400L)
    var lists = listOf(SubscriptionListDto(1, "Lista principal", 1, true), SubscriptionListDto(2, "Lista reserva", 2, true))
    var selectedListId: Long? = 1
    var selectSucceeds = true

    /**
     * connect and pair throw IllegalStateException through error(), so any test that reaches
     * pairing fails at once.
     */
    override suspend fun connect(apiKey: String, body: ConnectRequest) = error("not used")
    override suspend fun pair(apiKey: String, body: PairRequest): PairResponse = error("not used")
    override suspend fun status(bearer: String) = StatusResponse(true, "device", "SUP123", account)
    override suspend fun renewal(bearer: String) = RenewalResponse(true, account, null)
    override suspend fun access(bearer: String) =
        AccessResponse(true, account, PlaybackDto("xtream", serverUrl, "demo", password), lists, selectedListId)

    override suspend fun selectList(bearer: String, deviceFingerprint: String, body: SelectListRequest): SelectListResponse {
        // A refusal returns no id and no list, and leaves selectedListId unchanged.
        if (!selectSucceeds) return SelectListResponse(false, null, null)
        selectedListId = body.listId
        // first throws NoSuchElementException when listId is not in lists (for example 3 against
        // the default ids 1 and 2), after selectedListId has already been set.
        return SelectListResponse(true, body.listId, lists.first { it.id == body.listId })
    }
}
