/*
 * The servers the screens reach beside the view model's repository, taken from the build's
 * settings. MainActivity keeps the defaults; tests provide settings that point at the stand-ins.
 */
package br.com.zalranix.app.ui

import androidx.compose.runtime.staticCompositionLocalOf
import br.com.zalranix.app.BuildConfig

internal data class ServerSettings(
    val apiBaseUrl: String = BuildConfig.API_BASE_URL,
    val radioBrowserServers: String = BuildConfig.RADIO_BROWSER_SERVERS,
)

internal val LocalServerSettings = staticCompositionLocalOf { ServerSettings() }
