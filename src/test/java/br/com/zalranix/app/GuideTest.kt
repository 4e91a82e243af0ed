/*
 * Drives the live TV guide through the Compose UI under Robolectric, against a stub panel server
 * started from a script. It checks switching days, recording the program on air, reminders, and
 * catch-up bookmarks. Before each test, openGuide registers free space, shows the app with a
 * stored session and walks the menus to one channel's guide. Tests read results from the view
 * model that showApp returns. Alarms are checked on the shadow AlarmManager and fired by sending
 * their pending operation, so a recording's end or a reminder happens without waiting for the real
 * time.
 */
package br.com.zalranix.app

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import br.com.zalranix.app.data.GuidePhase
import br.com.zalranix.app.data.GuideProgram
import br.com.zalranix.app.data.LiveRecordingStatus
import br.com.zalranix.app.support.ActiveAccountApi
import br.com.zalranix.app.support.Stub
import br.com.zalranix.app.support.appContext
import br.com.zalranix.app.support.await
import br.com.zalranix.app.support.click
import br.com.zalranix.app.support.registerFreeSpace
import br.com.zalranix.app.support.showApp
import br.com.zalranix.app.support.viewModelOn
import br.com.zalranix.app.support.waitForText
import br.com.zalranix.app.ui.ZalranixViewModel
import java.time.LocalDate
import java.time.ZoneId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GuideTest {
    /**
     * Launches a bare ComponentActivity; showApp puts the app's content on it, so no real start-up
     * flow runs.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Each test gets a new instance, so each test starts its own stub panel; stop closes it after
     * the test.
     */
    private val panel = Stub("xtream.py")
    private val api = ActiveAccountApi(panel.url)
    private lateinit var viewModel: ZalranixViewModel
    /**
     * A getter, so every read takes the shadow of the AlarmManager the app is using at that
     * moment.
     */
    private val alarms get() = shadowOf(appContext.getSystemService(AlarmManager::class.java))

    @Before fun openGuide() {
        // Registered before the app shows, because a live recording is refused when free space is
        // short.
        registerFreeSpace()
        viewModel = rule.showApp(api, session = "token")
        rule.click("Ao vivo")
        rule.click("Notícias")
        rule.click("Notícias 24")
        rule.click("Guia")
        // "Hoje" appearing means the guide has loaded, so guidePrograms is filled before any test
        // reads it.
        rule.waitForText("Hoje")
    }

    @After fun stop() = panel.close()

    /**
     * Finds the guide as the node with a vertical scroll range; onNode fails if the screen holds
     * more than one such node.
     */
    private val guideList get() = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))

    private fun scrollTo(text: String) = guideList.performScrollToNode(hasText(text, substring = true))

    /** The program's action button, its row scrolled to the top of the guide first. */
    private fun action(label: String, program: GuideProgram): SemanticsNodeInteraction {
        // Guide rows are keyed "p" plus the program's start in milliseconds, so this brings that
        // program's row into view.
        guideList.performScrollToKey("p${program.startMs}")
        val top = guideList.fetchSemanticsNode().boundsInRoot.top
        val buttons = rule.onAllNodesWithText(label)
        // Several rows can carry the same label, so this picks the nearest button at or below the
        // list's top. With buttons at tops 40, 300 and 560 and the list top at 120, index 1 (top
        // 300) wins. minBy throws if no button qualifies.
        val index = buttons.fetchSemanticsNodes().withIndex().filter { it.value.boundsInRoot.top >= top }.minBy { it.value.boundsInRoot.top }.index
        return buttons[index]
    }

    /**
     * Returns the first program starting on that day in the device's zone; first throws if that
     * day has none.
     */
    private fun programOn(day: LocalDate) = viewModel.ui.value.guidePrograms.first { it.startsOn(day, ZoneId.systemDefault()) }

    @Test
    fun theGuideShowsTodayAndAnotherDay() {
        // scrollTo fails when no node matches, so this first proves today shows an on-air program.
        scrollTo("AO VIVO")
        scrollTo("Ontem")
        rule.click("Ontem")
        // The day's first slot appearing shows that yesterday's programs have loaded.
        rule.waitForText("00:00–01:00")
        assertEquals(LocalDate.now().minusDays(1), viewModel.ui.value.guideDate)
        // A past day has nothing on air, so no "AO VIVO" badge may remain.
        assertTrue(rule.onAllNodes(hasText("AO VIVO", substring = true)).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun recordingTheProgramOnAirStopsAtItsEnd() {
        // single also asserts that exactly one program is on air right now.
        val onAir = viewModel.ui.value.guidePrograms.single { it.phaseAt(System.currentTimeMillis()) == GuidePhase.ON_AIR }
        action("Gravar", onAir).performClick()
        rule.waitForText("Gravando até o fim do programa.")
        // The recording's stop is scheduled as an alarm at the program's end.
        assertEquals(onAir.endMs, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
        // Waits for captured bytes, so the capture is really running before its end is triggered.
        rule.await { viewModel.ui.value.liveRecordings.single().bytes > 0 }
        // Sending the alarm's PendingIntent plays the part of the alarm firing at the program's
        // end.
        alarms.peekNextScheduledAlarm()!!.operation!!.send()
        rule.await { viewModel.ui.value.liveRecordings.single().status == LiveRecordingStatus.COMPLETE }
    }

    @Test
    fun aReminderPostsItsNotificationAtTheStart() {
        // Granted up front, since newer platform levels require this permission to post
        // notifications.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        rule.click("Amanhã")
        val program = programOn(LocalDate.now().plusDays(1))
        action("Lembrar", program).performClick()
        rule.waitForText("Lembrete criado.")
        // A reminder's alarm is set for the program's start, not its end.
        assertEquals(program.startMs, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
        alarms.peekNextScheduledAlarm()!!.operation!!.send()
        val notifications = shadowOf(appContext.getSystemService(NotificationManager::class.java))
        rule.await { notifications.allNotifications.isNotEmpty() }
        assertEquals(program.title, shadowOf(notifications.allNotifications.single()).contentTitle)
    }

    @Test
    fun anEndedProgramPlaysFromCatchUpAndItsBookmarkPlaysAgainAndDeletes() {
        rule.click("Ontem")
        action("Catch-up", programOn(LocalDate.now().minusDays(1))).performClick()
        // Waits until the player has opened the panel's timeshift path rather than the live
        // stream.
        rule.await { viewModel.ui.value.playerItem?.url?.contains("/timeshift/demo/demo/60/") == true }
        rule.click("Ajustes")
        rule.click("720p")
        rule.click("Legendas 22")
        // Both player settings must reach the view model before the player is closed.
        rule.await { viewModel.ui.value.playbackMaxHeight == 720 && viewModel.ui.value.subtitleTextSizeSp == 22f }
        rule.click("Fechar")
        // Only the bookmarks have Assistir and Excluir in the guide.
        scrollTo("Excluir")
        // The bookmark section appears only after a catch-up program has been played.
        rule.waitForText("Catch-up salvos")
        // A view model that viewModelOn obtains for the same api also lists exactly one bookmark.
        assertEquals(1, viewModelOn(api).ui.value.catchupBookmarks.size)
        rule.click("Assistir")
        rule.await { viewModel.ui.value.playerItem != null }
        rule.click("Fechar")
        scrollTo("Excluir")
        rule.click("Excluir")
        // Deleting the only bookmark removes the whole section heading.
        rule.await { rule.onAllNodes(hasText("Catch-up salvos")).fetchSemanticsNodes().isEmpty() }
    }
}
