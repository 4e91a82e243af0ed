package br.com.zalranix.app.support

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.rules.ActivityScenarioRule
import br.com.zalranix.app.data.SessionStore
import br.com.zalranix.app.data.ZalranixApi
import br.com.zalranix.app.data.ZalranixRepository
import br.com.zalranix.app.ui.ZalranixApp
import br.com.zalranix.app.ui.ZalranixTheme
import br.com.zalranix.app.ui.ZalranixViewModel
import kotlinx.coroutines.runBlocking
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
 * given session token stored, or none.
 */
fun AppRule.showApp(api: ZalranixApi, session: String? = null): ZalranixViewModel {
    val context = activity.applicationContext
    // The session store outlives one test in this process, so each test sets its own.
    runBlocking { if (session == null) SessionStore(context).clear() else SessionStore(context).saveToken(session) }
    val viewModel = ZalranixViewModel(ZalranixRepository(context, api), context)
    setContent { ZalranixTheme { ZalranixApp(viewModel, activity, PaddingValues(), false) } }
    return viewModel
}

fun AppRule.waitForText(text: String, substring: Boolean = false) {
    try {
        waitUntil(15_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    } catch (timeout: ComposeTimeoutException) {
        throw AssertionError("\"$text\" not shown in:\n" + onRoot().printToString(), timeout)
    }
}

fun AppRule.click(text: String) {
    waitForText(text)
    onAllNodesWithText(text)[0].performClick()
}
