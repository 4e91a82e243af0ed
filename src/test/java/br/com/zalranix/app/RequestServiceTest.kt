/*
 * Tests ZalranixRequestService against MockWebServer. It checks that input is validated before any
 * request is sent, and the order in which an error message is chosen. A token is saved first, and
 * requests are expected to carry it as a Bearer header.
 */
package br.com.zalranix.app

import br.com.zalranix.app.data.SessionStore
import br.com.zalranix.app.data.ZalranixRequestService
import br.com.zalranix.app.support.appContext
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RequestServiceTest {
    /**
     * Runs the suspend block, expects a RuntimeException or a subclass, and returns its message.
     */
    private fun failure(block: suspend () -> Unit): String? =
        assertThrows(RuntimeException::class.java) { runBlocking { block() } }.message

    @Test
    fun typeAndTitleAreCheckedBeforeAnythingIsSent() = MockWebServer().use { server ->
        runBlocking { SessionStore(appContext).saveToken("token") }
        val service = ZalranixRequestService(appContext, server.url("/api/v1/").toString())
        assertEquals("Tipo de solicitação inválido.", failure { service.submit("GAME", "Título", "") })
        // " series " passes the type check despite its spaces and case, so the blank title is what
        // gets refused.
        assertEquals("Informe o nome ou assunto da solicitação.", failure { service.submit(" series ", "   ", "") })
        assertEquals(0, server.requestCount)
    }

    @Test
    fun theErrorBodyMessageComesFirstThenTheBodyMessageThenEitherErrorThenAFixedText() = MockWebServer().use { server ->
        runBlocking { SessionStore(appContext).saveToken("token") }
        val service = ZalranixRequestService(appContext, server.url("/api/v1/").toString())
        // The four responses are consumed in order, one by each of the calls below.
        server.enqueue(MockResponse().setResponseCode(422).setBody("""{"success":false,"error":"invalid_title","message":"Título recusado."}"""))
        server.enqueue(MockResponse().setBody("""{"success":false,"error":"busy","message":"Tente mais tarde."}"""))
        server.enqueue(MockResponse().setResponseCode(429).setBody("""{"success":false,"error":"limit_reached"}"""))
        server.enqueue(MockResponse().setResponseCode(500))
        // A 422 with a message: the message is used.
        assertEquals("Título recusado.", failure { service.submit("movie", "Filme", "") })
        // HTTP 200 but success false: the body's message is still the error.
        assertEquals("Tente mais tarde.", failure { service.submit("movie", "Filme", "") })
        // With no message, the error code itself becomes the text.
        assertEquals("limit_reached", failure { service.submit("movie", "Filme", "") })
        // A 500 with no body falls back to the fixed text for listing.
        assertEquals("Não foi possível carregar seus chamados.", failure { service.list() })
        // takeRequest returns the first recorded request.
        assertEquals("Bearer token", server.takeRequest().getHeader("Authorization"))
    }
}
