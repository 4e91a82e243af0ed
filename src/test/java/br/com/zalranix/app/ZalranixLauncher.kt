package br.com.zalranix.app

import android.graphics.Bitmap
import androidx.core.view.drawToBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a person would and shows what its screen holds: not a test, it asserts
 * nothing. After the start it clicks, one after another, the texts given in -Dzalranix.clicks
 * (separated by |). After each step it prints the visible texts and saves target/screen-N.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ZalranixLauncher {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        val clicks = System.getProperty("zalranix.clicks").orEmpty().split('|').filter { it.isNotBlank() }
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
