/*
 * Starts the real MainActivity with no stored session and checks that the connect screen shows a
 * device identifier beginning "EVN-" and the option for an existing subscription.
 */
package br.com.zalranix.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import br.com.zalranix.app.data.SessionStore
import br.com.zalranix.app.support.appContext
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // The session store outlives one test in this process: this start has none.
    @get:Rule(order = 0) val noSession = object : ExternalResource() {
        // Order 0 runs before the activity rule's order 1, so the store is empty before
        // MainActivity reads it; runBlocking waits for the suspend call.
        override fun before() = runBlocking { SessionStore(appContext).clear() }
    }

    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startWithoutSessionShowsConnectScreenWithDeviceId() {
        // The connect screen appears only after asynchronous start-up, hence the 15 second
        // allowance.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Conectar")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("EVN-", substring = true).assertIsDisplayed()
        rule.onNodeWithText("Já tenho assinatura").assertIsDisplayed()
    }
}
