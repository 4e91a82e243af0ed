/*
 * UI tests for downloading a movie and an episode, a failing download's retry, a live recording, a
 * clip taken from the full-screen player, and clearing the offline cache. They run through the
 * app's screens against the stub panel. Progress is read from the view model's offlineDownloads
 * and liveRecordings lists. The local await passes a description of both lists and the error
 * message, which rule.await can report when a condition is not met.
 */
package br.com.zalranix.app

import android.media.MediaFormat
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import br.com.zalranix.app.data.LiveRecordingStatus
import br.com.zalranix.app.data.OfflineDownloadStatus
import br.com.zalranix.app.support.ActiveAccountApi
import br.com.zalranix.app.support.Stub
import br.com.zalranix.app.support.await
import br.com.zalranix.app.support.click
import br.com.zalranix.app.support.registerFreeSpace
import br.com.zalranix.app.support.showApp
import br.com.zalranix.app.support.waitForText
import br.com.zalranix.app.ui.ZalranixViewModel
import java.io.File
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class OfflineTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val panel = Stub("xtream.py")
    private lateinit var viewModel: ZalranixViewModel

    @Before fun start() {
        // Registered first, so neither downloads nor recordings are refused for lack of space.
        registerFreeSpace()
        viewModel = rule.showApp(ActiveAccountApi(panel.url), session = "token")
    }

    @After fun stop() = panel.close()

    private fun openMovie(category: String, title: String) {
        rule.click("Filmes")
        // The category is matched by substring, so its label may carry more text than the name.
        rule.click(category, substring = true)
        rule.click(title)
    }

    private fun await(condition: () -> Boolean) =
        rule.await({ "${viewModel.ui.value.offlineDownloads} ${viewModel.ui.value.liveRecordings} ${viewModel.ui.value.errorMessage}" }, condition)

    /**
     * Offline playback is recognised by a file: URL instead of the panel's address.
     */
    private fun playsAFile() = await { viewModel.ui.value.playerItem?.url?.startsWith("file:") == true }

    @Test
    fun movieAndEpisodeDownloadToCompleteAndPlayOffline() {
        openMovie("Comédia", "Vizinhos Loucos")
        rule.click("Baixar")
        rule.waitForText("Download iniciado. Acompanhe em Downloads.")
        rule.click("Assistir offline")
        playsAFile()
        rule.click("Fechar")
        rule.click("Séries")
        rule.click("Séries de Drama", substring = true)
        rule.click("Segredos da Ribeira")
        rule.click("O Regresso")
        rule.click("Baixar")
        rule.click("Assistir offline")
        playsAFile()
        rule.click("Fechar")
        rule.click("Downloads")
        rule.waitForText("O Regresso")
        rule.waitForText("Concluído • 100% • ", substring = true)
    }

    @Test
    fun aFailingDownloadShowsFailedWithItsReasonAndRetries() {
        openMovie("Comédia", "Férias Trocadas")
        rule.click("Baixar")
        // The stub panel fails this movie's download, so the single record ends FAILED.
        await { viewModel.ui.value.offlineDownloads.singleOrNull()?.status == OfflineDownloadStatus.FAILED }
        val failed = viewModel.ui.value.offlineDownloads.single()
        rule.click("Baixar")
        // A retry creates a record with a new downloadId, and the list still holds only one entry.
        await { viewModel.ui.value.offlineDownloads.single().downloadId != failed.downloadId }
        rule.click("Downloads")
        rule.waitForText("Servidor respondeu HTTP 404")
        rule.waitForText("Falhou", substring = true)
    }

    @Test
    fun liveRecordingStartsStopsAndPlays() {
        rule.click("Ao vivo")
        rule.click("Desporto")
        rule.click("Arena Desportiva")
        rule.click("Gravar")
        rule.waitForText("Gravação iniciada.")
        // Waits for captured bytes before stopping, so the finished recording has content to play.
        await { viewModel.ui.value.liveRecordings.single().bytes > 0 }
        rule.click("Parar gravação")
        await { viewModel.ui.value.liveRecordings.single().status == LiveRecordingStatus.COMPLETE }
        rule.click("Downloads")
        rule.waitForText("Concluída", substring = true)
        rule.click("Assistir")
        playsAFile()
    }

    @Test
    fun aMovieClipIsRecordedFromTheFullScreenPlayer() {
        // Robolectric's MediaExtractor reports tracks only when they are registered, so this adds
        // an AVC video track with 4096 bytes of sample data for the movie's URL, giving the clip
        // recorder something to read.
        ShadowMediaExtractor.addTrack(
            DataSource.toDataSource("${panel.url}movie/demo/demo/1006.mp4"),
            MediaFormat.createVideoFormat("video/avc", 320, 240),
            ByteArray(4096) { it.toByte() },
        )
        openMovie("Comédia", "Vizinhos Loucos")
        rule.click("Tela cheia")
        rule.click("Gravar trecho")
        rule.click("Concluir trecho")
        await { viewModel.ui.value.liveRecordings.singleOrNull()?.status == LiveRecordingStatus.COMPLETE }
        // A complete clip must have written a non-empty file.
        assertTrue(File(viewModel.ui.value.liveRecordings.single().filePath).length() > 0)
    }

    @Test
    fun clearingTheOfflineCacheEmptiesTheList() {
        openMovie("Ação", "Perseguição Final")
        rule.click("Baixar")
        // The file path is taken only after completion, so it names the finished file.
        await { viewModel.ui.value.offlineDownloads.singleOrNull()?.status == OfflineDownloadStatus.COMPLETE }
        val file = File(viewModel.ui.value.offlineDownloads.single().filePath)
        rule.click("Downloads")
        rule.click("Limpar cache offline")
        rule.waitForText("Nenhum download.")
        // Clearing the cache deletes the file itself, not only the list entry; the path is the
        // failure message.
        assertFalse(file.path, file.exists())
    }
}
