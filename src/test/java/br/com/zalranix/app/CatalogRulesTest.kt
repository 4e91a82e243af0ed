package br.com.zalranix.app

import br.com.zalranix.app.data.CatalogEntry
import br.com.zalranix.app.data.CatalogSection
import br.com.zalranix.app.data.SubscriptionListDto
import br.com.zalranix.app.support.ActiveAccountApi
import br.com.zalranix.app.support.awaitState
import br.com.zalranix.app.support.viewModelOn
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogRulesTest {
    @Test
    fun categoriesAreCachedAndA429StartsACooldownWithoutNewRequests() {
        val calls = ConcurrentHashMap<String, AtomicInteger>()
        MockWebServer().use { panel ->
            panel.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    val action = request.requestUrl!!.queryParameter("action")!!
                    calls.getOrPut(action) { AtomicInteger() }.incrementAndGet()
                    return when (action) {
                        "get_live_categories" -> MockResponse().setResponseCode(429)
                        "get_vod_categories" -> MockResponse().setBody("""[{"category_id":"10","category_name":"Ação"}]""")
                        else -> MockResponse().setBody("[]")
                    }
                }
            }
            val viewModel = viewModelOn(ActiveAccountApi(panel.url("/").toString()))
            viewModel.awaitState { it.errorMessage?.startsWith("Falha ao carregar categorias") == true }
            viewModel.selectSection(CatalogSection.LIVE)
            val cooling = viewModel.awaitState { it.errorMessage?.contains("Aguarde") == true }
            assertFalse(cooling.catalogReady)
            assertEquals(1, calls["get_live_categories"]!!.get())

            viewModel.selectSection(CatalogSection.MOVIES)
            viewModel.awaitState { it.catalogReady && it.categories.single().categoryName == "Ação" }
            viewModel.selectSection(CatalogSection.LIVE)
            viewModel.selectSection(CatalogSection.MOVIES)
            viewModel.awaitState { it.catalogReady }
            assertEquals(1, calls["get_vod_categories"]!!.get())
        }
    }

    @Test
    fun theActiveListOfLowestPositionBecomesTheDefault() {
        val api = ActiveAccountApi("http://127.0.0.1:1").apply {
            lists = listOf(SubscriptionListDto(7, "Sete", 3, true), SubscriptionListDto(9, "Nove", 1, true), SubscriptionListDto(5, "Cinco", 0, false))
            selectedListId = 7
        }
        val state = viewModelOn(api).awaitState { !it.loading && it.playbackReady }
        assertEquals(9L, state.selectedListId)
        assertEquals(listOf(7L, 9L), state.lists.map { it.id })
    }

    @Test
    fun anUnconfirmedDefaultListKeepsPlaybackOff() {
        val api = ActiveAccountApi("http://127.0.0.1:1").apply {
            lists = listOf(SubscriptionListDto(7, "Sete", 3, true), SubscriptionListDto(9, "Nove", 1, true))
            selectedListId = 7
            selectSucceeds = false
        }
        val state = viewModelOn(api).awaitState { !it.loading && it.connected }
        assertFalse(state.playbackReady)
        assertEquals("Não foi possível confirmar a lista padrão. Tente atualizar o acesso.", state.errorMessage)
    }

    @Test
    fun favoritesToggleAndSurviveANewViewModel() {
        val api = ActiveAccountApi("http://127.0.0.1:1")
        val channel = CatalogEntry(202, "Arena Desportiva", null)
        val viewModel = viewModelOn(api)
        viewModel.toggleFavoriteChannel(channel)
        viewModel.toggleFavoriteChannel(CatalogEntry(301, "Kids TV", null))
        viewModel.toggleFavoriteChannel(channel)
        assertEquals(setOf("301"), viewModel.ui.value.favoriteChannelIds)
        assertTrue("301" in viewModelOn(api).ui.value.favoriteChannelIds)
    }
}
