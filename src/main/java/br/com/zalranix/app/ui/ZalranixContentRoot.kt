/*
 * The themed root every screen is drawn in, and the orientation request for the fullscreen player.
 */
package br.com.zalranix.app.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

@Composable
internal fun ZalranixContentRoot(padding: PaddingValues, content: @Composable () -> Unit) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(Modifier.fillMaxSize().padding(padding)) { content() }
    }
}

/**
 * Turns the activity to landscape while active, and back to unspecified after.
 */
@Composable
internal fun RequestedOrientation(active: Boolean) {
    val activity = LocalContext.current as? Activity ?: return
    SideEffect {
        activity.requestedOrientation = if (active) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }
}
