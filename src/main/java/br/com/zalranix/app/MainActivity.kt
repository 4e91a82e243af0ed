/*
 * The app's only activity: builds the view model through ZalranixViewModelFactory, shows
 * ZalranixApp inside the theme, and checks the account again whenever the app returns to the
 * foreground.
 */
package br.com.zalranix.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.safeContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.ViewModelProvider
import br.com.zalranix.app.ui.ZalranixApp
import br.com.zalranix.app.ui.ZalranixTheme
import br.com.zalranix.app.ui.ZalranixViewModel
import br.com.zalranix.app.ui.ZalranixViewModelFactory

class MainActivity : ComponentActivity() {
    private lateinit var viewModel: ZalranixViewModel
    /** True after onStop, so the next onStart is a return to the foreground. */
    private var stopped = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this, ZalranixViewModelFactory(this))[ZalranixViewModel::class.java]
        setContent {
            val state by viewModel.ui.collectAsState()
            ZalranixTheme {
                ZalranixApp(
                    viewModel = viewModel,
                    context = this,
                    safeContentPadding = WindowInsets.safeContent.asPaddingValues(),
                    orientationActive = state.playerItem != null,
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        if (stopped) viewModel.resume()
        stopped = false
    }

    override fun onStop() {
        super.onStop()
        stopped = true
    }
}
