/*
 * Walks the start flow against a stub backend: connect leading to the expired screen and the
 * renewal link, pairing that waits for the seller, signing out, a failed connect, and start-up
 * with no server, which opens the offline library. The last case first completes a real download
 * through a MockWebServer and stores an entitlement, then closes the backend and starts with a
 * stored token. Each test runs its own backend stub, and stop closes it.
 */
package br.com.zalranix.app

import android.content.Intent
import android.os.Environment
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import br.com.zalranix.app.data.OfflineDownloadStatus
import br.com.zalranix.app.data.OfflineDownloads
import br.com.zalranix.app.data.PlayerItem
import br.com.zalranix.app.data.SessionStore
import br.com.zalranix.app.support.ActiveAccountApi
import br.com.zalranix.app.support.Stub
import br.com.zalranix.app.support.backendApi
import br.com.zalranix.app.support.click
import br.com.zalranix.app.support.showApp
import br.com.zalranix.app.support.waitForText
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class StartFlowTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val backend = Stub("backend.py")

    @After fun stop() = backend.close()

    @Test
    fun connectReachesExpiredScreenAndRenewOpensTheRenewalUrl() {
        // Without a session argument, the app starts at the connect screen.
        rule.showApp(backendApi(backend))
        rule.click("Conectar")
        rule.waitForText("Assinatura expirada")
        rule.waitForText("Seu acesso expirou.")
        rule.click("Renovar")
        val opened = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The last path segment is dropped, so only the renew path under the stub's URL is
        // compared.
        assertEquals("${backend.url}renew/", opened.dataString!!.substringBeforeLast('/') + "/")
    }

    @Test
    fun pairReachesWaitingScreenWithSupportCode() {
        rule.showApp(backendApi(backend))
        rule.click("Já tenho assinatura")
        rule.waitForText("Aguardando ativação")
        rule.waitForText("ao vendedor para vincular este aparelho", substring = true)
        rule.click("Atualizar")
        rule.waitForText("Aguardando o vendedor vincular este dispositivo à sua assinatura.")
    }

    @Test
    fun clearingCredentialsReturnsToConnectAndForgetsTheSession() {
        rule.showApp(backendApi(backend))
        rule.click("Conectar")
        rule.click("Sair")
        rule.waitForText("Conecte este aparelho")
        // Signing out must also delete the stored token.
        assertNull(runBlocking { SessionStore(rule.activity).readToken() })
    }

    @Test
    fun failedConnectShowsItsMessage() {
        // Closing the stub before start makes connecting fail, and the error text is shown on the
        // connect screen.
        backend.close()
        rule.showApp(backendApi(backend))
        rule.click("Conectar")
        rule.waitForText("Failed to connect", substring = true)
        rule.waitForText("Conecte este aparelho")
    }

    @Test
    fun unreachableServerOpensOfflineLibraryWithCompletedDownload() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val movies = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)!!
        // Registers 1,000,000 total, free and available blocks for the movies folder, so the
        // download is not refused for space.
        ShadowStatFs.registerStats(movies, 1_000_000, 1_000_000, 1_000_000)
        val offline = OfflineDownloads(context)
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(4096) { 1 })))
            offline.enqueue(PlayerItem("Filme Guardado", server.url("/movie/u/p/7.mp4").toString(), false), null, "FILME")
            // Waits inside use, so the server is still up while the download runs.
            rule.waitUntil(10_000) { offline.list().single().status == OfflineDownloadStatus.COMPLETE }
        }
        // A one-hour entitlement (3_600 seconds) lets the offline library open.
        offline.rememberEntitlement(3_600)
        // With the backend closed and a stored token, start-up cannot reach the server and falls
        // back to offline.
        backend.close()
        rule.showApp(backendApi(backend), session = "stored-token")
        rule.waitForText("Biblioteca Offline")
        rule.waitForText("Sem internet. Abrindo sua Biblioteca Offline.")
        rule.click("Assistir")
        // After Assistir, the title must appear in two nodes.
        rule.waitUntil(10_000) { rule.onAllNodes(androidx.compose.ui.test.hasText("Filme Guardado")).fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun activeAccountReachesTheShell() {
        // No server answers on port 1; this path needs none.
        rule.showApp(ActiveAccountApi("http://127.0.0.1:1"), session = "token")
        rule.waitForText("Início")
        rule.waitForText("Downloads")
        rule.waitForText("demo")
    }
}
