package br.com.zalranix.app

import android.app.AlarmManager
import android.os.Looper
import androidx.media3.exoplayer.ExoPlayer
import br.com.zalranix.app.data.CatalogEntry
import br.com.zalranix.app.data.GuidePhase
import br.com.zalranix.app.data.GuideProgram
import br.com.zalranix.app.data.LiveRecordingStatus
import br.com.zalranix.app.data.LiveRecordings
import br.com.zalranix.app.data.PlaybackDto
import br.com.zalranix.app.data.ZalranixRepository
import br.com.zalranix.app.support.ActiveAccountApi
import br.com.zalranix.app.support.Stub
import br.com.zalranix.app.support.appContext
import br.com.zalranix.app.support.awaitState
import br.com.zalranix.app.support.registerFreeSpace
import br.com.zalranix.app.support.viewModelOn
import br.com.zalranix.app.ui.capVideoHeight
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GuideRulesTest {
    private val lateEvening = Instant.parse("2026-12-17T23:30:00Z").toEpochMilli()
    private fun program(startMs: Long, endMs: Long) = GuideProgram(101, "Jornal", "", startMs, endMs, hasArchive = true)

    @Test
    fun aProgramBelongsToTheDayItStartsOnInTheZoneAndItsPhaseFollowsItsTimes() {
        val late = program(lateEvening, lateEvening + 3_600_000)
        assertTrue(late.startsOn(LocalDate.of(2026, 12, 17), ZoneOffset.UTC))
        assertTrue(late.startsOn(LocalDate.of(2026, 12, 18), ZoneOffset.ofHours(1)))
        assertFalse(late.startsOn(LocalDate.of(2026, 12, 18), ZoneOffset.UTC))
        assertEquals(GuidePhase.LATER, late.phaseAt(lateEvening - 1))
        assertEquals(GuidePhase.ON_AIR, late.phaseAt(lateEvening))
        assertEquals(GuidePhase.ENDED, late.phaseAt(lateEvening + 3_600_000))
    }

    @Test
    fun catchUpPlaysTheTimeshiftPathOfTheProgramStartInUtc() {
        val item = ZalranixRepository(appContext, ActiveAccountApi("http://panel/"))
            .catchupPlayerItem(PlaybackDto(null, "http://panel/", "u", "p"), program(lateEvening, lateEvening + 90 * 60_000))
        assertEquals("http://panel/timeshift/u/p/90/2026-12-17:23-30/101.ts", item.url)
        assertFalse(item.isLive)
    }

    @Test
    fun recordingAProgramDependsOnWhetherItEndedIsOnAirOrIsLater() = Stub("xtream.py").use { panel ->
        registerFreeSpace()
        val viewModel = viewModelOn(ActiveAccountApi(panel.url))
        viewModel.awaitState { it.playbackReady }
        viewModel.selectEntry(CatalogEntry(101, "Notícias 24", null))
        val alarms = shadowOf(appContext.getSystemService(AlarmManager::class.java))
        val now = System.currentTimeMillis()

        viewModel.recordGuideProgram(program(now - 7_200_000, now - 3_600_000))
        assertEquals("Este programa já terminou. Use o catch-up.", viewModel.ui.value.errorMessage)
        assertEquals(null, alarms.peekNextScheduledAlarm())

        viewModel.recordGuideProgram(program(now + 3_600_000, now + 7_200_000))
        assertEquals("Gravação agendada.", viewModel.ui.value.errorMessage)
        val start = alarms.peekNextScheduledAlarm()!!
        assertEquals(now + 3_600_000, start.triggerAtTime)
        // At the program's start the receiver records the channel and sets the stop at its end.
        start.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LiveRecordingStatus.RECORDING, LiveRecordings.get(appContext).list().single().status)
        assertTrue(alarms.scheduledAlarms.any { it.triggerAtTime == now + 7_200_000 })

        viewModel.recordGuideProgram(program(now - 60_000, now + 60_000))
        assertEquals("Gravando até o fim do programa.", viewModel.ui.value.errorMessage)
        assertTrue(alarms.scheduledAlarms.any { it.triggerAtTime == now + 60_000 })
    }

    @Test
    fun theChosenQualityCapsTheVideoHeight() {
        val player = ExoPlayer.Builder(appContext).build()
        player.capVideoHeight(720)
        assertEquals(720, player.trackSelectionParameters.maxVideoHeight)
        player.capVideoHeight(null)
        assertEquals(Int.MAX_VALUE, player.trackSelectionParameters.maxVideoHeight)
        player.release()
    }
}
