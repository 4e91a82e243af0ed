package br.com.zalranix.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startWithoutSessionShowsConnectScreenWithDeviceId() {
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Conectar")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("EVN-", substring = true).assertIsDisplayed()
        rule.onNodeWithText("Já tenho assinatura").assertIsDisplayed()
    }
}
