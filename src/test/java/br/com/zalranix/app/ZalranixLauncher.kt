package br.com.zalranix.app

import android.graphics.Bitmap
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.core.view.drawToBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import br.com.zalranix.app.data.SessionStore
import br.com.zalranix.app.data.ZalranixRepository
import br.com.zalranix.app.support.ActiveAccountApi
import br.com.zalranix.app.ui.ZalranixApp
import br.com.zalranix.app.ui.ZalranixTheme
import br.com.zalranix.app.ui.ZalranixViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a person would and shows what its screen holds: not a test, it asserts
 * nothing. After the start it clicks, one after another, the texts given in -Dzalranix.clicks
 * (separated by |). After each step it prints the visible texts and saves target/screen-N.png.
 * With -Dzalranix.panel=URL the app runs behind an active account (ActiveAccountApi) whose
 * playback goes to that panel, as the tests do, since the backend refuses the subscription.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ZalranixLauncher {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        val clicks = System.getProperty("zalranix.clicks").orEmpty().split('|').filter { it.isNotBlank() }
        System.getProperty("zalranix.panel")?.takeIf { it.isNotBlank() }?.let { panel ->
            runBlocking { SessionStore(rule.activity).saveToken("token") }
            val viewModel = ZalranixViewModel(ZalranixRepository(rule.activity.applicationContext, ActiveAccountApi(panel)), rule.activity.applicationContext)
            rule.activity.setContent { ZalranixTheme { ZalranixApp(viewModel, rule.activity, PaddingValues(), false) } }
        }
        show(0, "start")
        clicks.forEachIndexed { index, text ->
            rule.onAllNodes(hasText(text, substring = true))[0].performClick()
            show(index + 1, "after clicking \"$text\"")
        }
    }

    private fun show(step: Int, what: String) {
        // Lets network answers arrive and the screen settle.
        repeat(20) {
            Thread.sleep(150)
            rule.waitForIdle()
        }
        val texts = mutableListOf<String>()
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
            node.children.forEach(::collect)
        }
        collect(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        val png = File("target/screen-$step.png")
        png.outputStream().use { rule.activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Screen $what (${png.path}):\n" + texts.joinToString("\n") { "  $it" })
    }
}
