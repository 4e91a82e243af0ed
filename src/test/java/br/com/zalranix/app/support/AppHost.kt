package br.com.zalranix.app.support

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.rules.ActivityScenarioRule
import br.com.zalranix.app.data.SessionStore
import br.com.zalranix.app.data.ZalranixApi
import br.com.zalranix.app.data.ZalranixRepository
import br.com.zalranix.app.ui.LocalServerSettings
import br.com.zalranix.app.ui.ServerSettings
import br.com.zalranix.app.ui.ZalranixApp
import br.com.zalranix.app.ui.ZalranixTheme
import br.com.zalranix.app.ui.ZalranixViewModel
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<ComponentActivity>, ComponentActivity>

/** The backend client the app builds, pointed at the backend stand-in. */
fun backendApi(stub: Stub): ZalranixApi = Retrofit.Builder()
    .baseUrl(stub.url + "api/v1/")
    .addConverterFactory(GsonConverterFactory.create())
    .build()
    .create(ZalranixApi::class.java)

/**
 * Shows ZalranixApp as MainActivity does, on a view model whose repository talks to api, with the
 * given session token stored, or none, and the screens' servers from settings.
 */
internal fun AppRule.showApp(api: ZalranixApi, session: String? = null, settings: ServerSettings = ServerSettings()): ZalranixViewModel {
    val context = activity.applicationContext
    // The session store and the recordings outlive one test in this process, so each test sets its own.
    runBlocking { if (session == null) SessionStore(context).clear() else SessionStore(context).saveToken(session) }
    forgetRecordings()
    val viewModel = ZalranixViewModel(ZalranixRepository(context, api), context)
    setContent {
        CompositionLocalProvider(LocalServerSettings provides settings) {
            ZalranixTheme { ZalranixApp(viewModel, activity, PaddingValues(), false) }
        }
    }
    return viewModel
}

/**
 * Waits for the condition while the main looper's clock moves on, so the app's delayed work (the
 * offline library's poll, say) comes due as it would on a device. On timeout it tells what.
 */
fun AppRule.await(what: () -> Any? = { null }, condition: () -> Boolean) {
    try {
        waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            condition()
        }
    } catch (timeout: ComposeTimeoutException) {
        throw AssertionError("Not reached; ${what()}", timeout)
    }
}

fun AppRule.waitForText(text: String, substring: Boolean = false) =
    await({ "\"$text\" not shown in:\n" + onAllNodes(isRoot()).printToString(Int.MAX_VALUE) }) {
        onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

/** substring for rows whose text grows, as a category's does once its count is known. */
fun AppRule.click(text: String, substring: Boolean = false) {
    waitForText(text, substring)
    // A tab beyond the edge of its row is scrolled into view first. A node that a recomposition
    // replaced between finding and clicking is found again.
    await({ "could not click \"$text\"" }) {
        runCatching { onAllNodesWithText(text, substring)[0].apply { runCatching { performScrollTo() } }.performClick() }.isSuccess
    }
}
