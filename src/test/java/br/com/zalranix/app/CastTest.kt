package br.com.zalranix.app

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import br.com.zalranix.app.cast.ZalranixCastController
import br.com.zalranix.app.data.PlayerItem
import br.com.zalranix.app.support.ActiveAccountApi
import br.com.zalranix.app.support.Stub
import br.com.zalranix.app.support.appContext
import br.com.zalranix.app.support.await
import br.com.zalranix.app.support.click
import br.com.zalranix.app.support.showApp
import br.com.zalranix.app.support.waitForText
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.MockedStatic
import org.mockito.Mockito.atLeastOnce
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockingDetails
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.RobolectricTestRunner

/** A connected Cast session stood in for the device, which can't be had here. */
private class StoodInSession : AutoCloseable {
    val client: RemoteMediaClient = mock(RemoteMediaClient::class.java)
    val session: CastSession = mock(CastSession::class.java)
    val sessions: SessionManager = mock(SessionManager::class.java)
    private val device: CastDevice = mock(CastDevice::class.java)
    private val castContext: CastContext = mock(CastContext::class.java)
    private val shared: MockedStatic<CastContext> = mockStatic(CastContext::class.java)

    init {
        `when`(device.friendlyName).thenReturn("TV da Sala")
        `when`(session.isConnected).thenReturn(true)
        `when`(session.castDevice).thenReturn(device)
        `when`(session.remoteMediaClient).thenReturn(client)
        `when`(sessions.currentCastSession).thenReturn(session)
        `when`(castContext.sessionManager).thenReturn(sessions)
        shared.`when`<CastContext> { CastContext.getSharedInstance(any()) }.thenReturn(castContext)
    }

    /** The session ends or starts again as the device would tell the app's last listener. */
    @Suppress("UNCHECKED_CAST")
    fun connect(connected: Boolean) {
        `when`(session.isConnected).thenReturn(connected)
        val listener = mockingDetails(sessions).invocations.last { it.method.name == "addSessionManagerListener" }
            .arguments[0] as SessionManagerListener<CastSession>
        if (connected) listener.onSessionStarted(session, "s") else listener.onSessionEnded(session, 0)
    }

    fun loaded(): MediaLoadRequestData {
        val request = ArgumentCaptor.forClass(MediaLoadRequestData::class.java)
        verify(client, atLeastOnce()).load(request.capture())
        return request.value
    }

    override fun close() = shared.close()
}

@RunWith(RobolectricTestRunner::class)
class CastTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val panel = Stub("xtream.py")

    @After fun stop() = panel.close()

    private fun openMovie() {
        rule.showApp(ActiveAccountApi(panel.url), session = "token")
        rule.click("Filmes")
        rule.click("Comédia", substring = true)
        rule.click("Vizinhos Loucos")
    }

    @Test
    fun theButtonOpensAChooserThatListsNoDeviceHereAndCloses() {
        openMovie()
        rule.click("▣ Transmitir")
        rule.waitForText("Procurando dispositivos compatíveis na mesma rede Wi‑Fi...")
        rule.click("Fechar")
        rule.await { rule.onAllNodes(hasText("Transmitir para dispositivo")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aConnectedSessionGetsTheCurrentItemAndDisconnectEndsIt() = StoodInSession().use { cast ->
        openMovie()
        rule.waitForText("TV da Sala")
        rule.await { runCatching { cast.loaded() }.isSuccess }
        val media = cast.loaded().mediaInfo!!
        assertEquals("${panel.url}movie/demo/demo/1006.mp4", media.contentId)
        assertEquals("Vizinhos Loucos", media.metadata!!.getString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE))
        assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, media.streamType)
        assertEquals("video/mp4", media.contentType)
        rule.click("■ Desconectar")
        verify(cast.sessions).endCurrentSession(true)
    }

    @Test
    fun eachReturnFromFullScreenGoesOnWhereTheSessionEndedThere() = StoodInSession().use { cast ->
        openMovie()
        for (position in listOf(5_000L, 9_000L)) {
            `when`(cast.client.approximateStreamPosition).thenReturn(position)
            rule.click("Tela cheia")
            rule.waitForText("Ajustes")
            rule.runOnUiThread { cast.connect(false) }
            rule.click("Fechar")
            rule.waitForText("Tela cheia")
            rule.runOnUiThread { cast.connect(true) }
            rule.waitForText("TV da Sala")
            rule.waitForIdle()
            assertEquals(position, cast.loaded().currentTime)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class CastControllerTest {
    private fun controllerFor(item: PlayerItem, positionMs: Long) = ZalranixCastController(appContext).apply {
        this.item = item
        positionProvider = { positionMs }
    }

    @Test
    fun contentTypeFollowsTheExtensionAndLiveStartsAtZero() = StoodInSession().use { cast ->
        controllerFor(PlayerItem("Canal", "http://tv/live/u/p/1.M3U8?token=1", isLive = true), 95_000).loadCurrentMedia()
        val live = cast.loaded()
        assertEquals("application/x-mpegURL", live.mediaInfo!!.contentType)
        assertEquals(MediaInfo.STREAM_TYPE_LIVE, live.mediaInfo!!.streamType)
        assertEquals(0L, live.currentTime)
    }

    @Test
    fun aMovieStartsWhereTheLocalPlayerIs() = StoodInSession().use { cast ->
        controllerFor(PlayerItem("Filme", "http://tv/movie/u/p/1.ts", isLive = false), 95_000).loadCurrentMedia()
        assertEquals("video/mp2t", cast.loaded().mediaInfo!!.contentType)
        assertEquals(95_000L, cast.loaded().currentTime)
    }

    @Test
    fun seekingStaysWithinTheStreamAndEndingResumesLocallyFromTheRemotePosition() = StoodInSession().use { cast ->
        var resumedAt = -1L
        val controller = controllerFor(PlayerItem("Filme", "http://tv/movie/u/p/1.mkv", isLive = false), 0).apply {
            onCastEnded = { resumedAt = it }
        }
        controller.refreshSessionState()
        controller.remoteDurationMs = 60_000
        controller.remotePositionMs = 55_000
        controller.seekBy(10_000)
        verify(cast.client).seek(60_000L)
        controller.seekBy(-70_000)
        verify(cast.client).seek(0L)
        controller.remotePositionMs = 42_000
        `when`(cast.session.isConnected).thenReturn(false)
        controller.refreshSessionState()
        assertEquals(42_000L, resumedAt)
        assertTrue(!controller.connected)
    }
}
