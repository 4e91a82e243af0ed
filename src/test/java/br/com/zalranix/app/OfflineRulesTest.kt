/*
 * Exercises OfflineDownloads and LiveRecordings directly, without UI. It checks which items each
 * accepts, the free-space limits, a capture left running by a dead process, retrying a failed
 * download, a vanished file, and the expiry of the offline entitlement. Downloads and captures run
 * in the background, so tests poll the stored list every 20 ms until the status settles, within a
 * 10 second deadline. forgetRecordings comes before LiveRecordings.get, so the next get reads the
 * stored list again; the left-behind entry test depends on that.
 */
package br.com.zalranix.app

import br.com.zalranix.app.data.LiveRecordingItem
import br.com.zalranix.app.data.LiveRecordingStatus
import br.com.zalranix.app.data.LiveRecordings
import br.com.zalranix.app.data.OfflineDownloadItem
import br.com.zalranix.app.data.OfflineDownloadStatus
import br.com.zalranix.app.data.OfflineDownloads
import br.com.zalranix.app.data.PlayerItem
import br.com.zalranix.app.support.Stub
import br.com.zalranix.app.support.appContext
import br.com.zalranix.app.support.forgetRecordings
import br.com.zalranix.app.support.registerFreeSpace
import com.google.gson.Gson
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineRulesTest {
    private val downloads = OfflineDownloads(appContext)
    /**
     * Nothing is expected to answer on port 1; these items serve checks that fail before any
     * request or where the transfer itself does not matter.
     */
    private val movie = PlayerItem("Filme", "http://127.0.0.1:1/movie/u/p/1.mp4", isLive = false)
    private val channel = PlayerItem("Canal", "http://127.0.0.1:1/live/u/p/2", isLive = true)

    /**
     * Polls until the single download is COMPLETE or FAILED, then returns it. single() throws if
     * the list holds none or several, and check throws IllegalStateException once the deadline
     * passes.
     */
    private fun settled(): OfflineDownloadItem {
        // 10_000_000_000 ns is 10 seconds.
        val deadline = System.nanoTime() + 10_000_000_000
        while (downloads.list().single().status !in setOf(OfflineDownloadStatus.COMPLETE, OfflineDownloadStatus.FAILED)) {
            check(System.nanoTime() < deadline)
            Thread.sleep(20)
        }
        return downloads.list().single()
    }

    @Test
    fun liveItemsAreNotDownloadedNorMoviesRecordedLiveAndLowSpaceRefusesBoth() {
        forgetRecordings()
        val recordings = LiveRecordings.get(appContext)
        // Three type rules: a live item cannot be downloaded, a movie cannot be recorded as live,
        // and a live channel cannot be clipped as VOD.
        assertThrows(IllegalArgumentException::class.java) { downloads.enqueue(channel, null, "") }
        assertThrows(IllegalArgumentException::class.java) { recordings.start(movie) }
        assertThrows(IllegalArgumentException::class.java) { recordings.startVodClip(channel, 0) }
        // 400 MB free: enough for a download (300 MB), not for a recording (500 MB).
        registerFreeSpace(100_000)
        val refused = assertThrows(IllegalArgumentException::class.java) { recordings.start(channel) }
        assertEquals("Espaço insuficiente. Libere pelo menos 500 MB para iniciar a gravação.", refused.message)
        // Half the previous space, about 200 MB by the same measure, falls below the 300 MB a
        // download needs.
        registerFreeSpace(50_000)
        val full = assertThrows(IllegalArgumentException::class.java) { downloads.enqueue(movie, null, "FILME") }
        assertEquals("Espaço insuficiente. Libere pelo menos 300 MB para iniciar o download.", full.message)
        // Refused calls leave no record in either list.
        assertTrue(downloads.list().isEmpty() && recordings.list().isEmpty())
    }

    @Test
    fun aRecordingStoppedAtOnceEndsAndOneLeftByAnEndedProcessNeitherRunsNorBlocksTheChannel() {
        registerFreeSpace()
        Stub("xtream.py").use { panel ->
            forgetRecordings()
            val arena = PlayerItem("Arena", "${panel.url}live/demo/demo/202", isLive = true)
            // Stops the capture right after starting it; the loop then waits for the status to
            // leave RECORDING.
            val stopped = LiveRecordings.get(appContext).apply { stop(start(arena)) }
            val deadline = System.nanoTime() + 10_000_000_000
            while (stopped.list().single().status == LiveRecordingStatus.RECORDING) {
                check(System.nanoTime() < deadline) { "the capture went on after stop" }
                Thread.sleep(20)
            }
            // An entry still RECORDING, as a process killed mid-capture leaves it.
            val left = LiveRecordingItem(1L, "Canal", File(appContext.filesDir, "canal.ts").path, 1L, channel.url, contentType = "LIVE")
            // Writes straight into the preferences file and key that LiveRecordings loads; commit
            // is synchronous, so the entry is stored before the reload.
            appContext.getSharedPreferences("zalranix_live_recordings", 0).edit().putString("items", Gson().toJson(listOf(left))).commit()
            forgetRecordings()
            val recordings = LiveRecordings.get(appContext)
            // On load, an entry still marked RECORDING becomes FAILED, since no capture is running
            // for it.
            assertEquals(LiveRecordingStatus.FAILED, recordings.list().single().status)
            // The same channel can be recorded again, and the new capture gets an id other than
            // the stale entry's 1.
            assertTrue(recordings.start(channel) != 1L)
        }
    }

    @Test
    fun aFailedDownloadIsRetriedAsANewRecordAndAMissingFileMakesACompleteOneFail() {
        registerFreeSpace()
        Stub("xtream.py").use { panel ->
            // The panel answers this movie's first request with HTTP 500.
            val failing = PlayerItem("O Casamento do Zé", "${panel.url}movie/demo/demo/1004.mp4", isLive = false)
            downloads.enqueue(failing, null, "FILME")
            // The first attempt keeps the server's status in its error message.
            assertEquals("Servidor respondeu HTTP 500", settled().errorMessage)
            downloads.enqueue(failing, null, "FILME")
            // settled() uses single(), so the retry replaces the failed record instead of sitting
            // beside it.
            val complete = settled()
            assertEquals(OfflineDownloadStatus.COMPLETE, complete.status)
            assertEquals(complete, downloads.completedCopyOf(failing))
            // Deleting the file behind a complete download makes the next list() report that entry
            // as FAILED with its own message.
            File(complete.filePath).delete()
            val missing = downloads.list().single()
            assertEquals(OfflineDownloadStatus.FAILED, missing.status)
            assertEquals("Arquivo offline não encontrado", missing.errorMessage)
            // A download whose file is missing cannot be turned into a playable item.
            assertThrows(IllegalArgumentException::class.java) { downloads.asPlayerItem(missing) }
        }
    }

    @Test
    fun theOfflineEntitlementExpiresAfterTheRemainingTime() {
        // A fresh store holds no entitlement.
        assertFalse(downloads.offlineEntitlementValid())
        // The remaining time is in seconds, so this one expires after 1 second.
        downloads.rememberEntitlement(1)
        // A zero or missing remaining time leaves the stored expiry as it was.
        downloads.rememberEntitlement(0)
        downloads.rememberEntitlement(null)
        assertTrue(downloads.offlineEntitlementValid())
        // Sleeping 1.1 s passes the 1 s expiry.
        Thread.sleep(1_100)
        assertFalse(downloads.offlineEntitlementValid())
    }
}
