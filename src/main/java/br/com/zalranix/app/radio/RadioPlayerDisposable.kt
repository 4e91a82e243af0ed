/*
 * Cleans up when the owning effect leaves composition: it detaches the listener first, then
 * releases the player.
 */
package br.com.zalranix.app.radio

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player

internal class RadioPlayerDisposable(
    private val player: ZalranixRadioPlayer,
    private val listener: Player.Listener,
) : DisposableEffectResult {

    override fun dispose() {
        player.removeListener(listener)
        player.release()
    }
}
