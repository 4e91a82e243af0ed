/*
 * Asks AppUpdater for an update and reports through Compose state: the update found, or a message
 * when none exists or the check throws.
 */
package br.com.zalranix.app.ui

import androidx.compose.runtime.MutableState
import br.com.zalranix.app.update.AppUpdater
import br.com.zalranix.app.update.UpdateInfo

internal suspend fun checkForUpdates(
    updateInfo: MutableState<UpdateInfo?>,
    dialogText: MutableState<String?>,
    checking: MutableState<Boolean>,
    apiBaseUrl: String,
) {
    try {
        val result = AppUpdater.check(apiBaseUrl)
        updateInfo.value = result
        // A null result means no newer version.
        if (updateInfo.value == null) dialogText.value = "Seu Zalranix já está na versão mais recente."
    } catch (_: Exception) {
        dialogText.value = "Não foi possível verificar atualização agora."
    } finally {
        // The finally block clears the checking flag on every path.
        checking.value = false
    }
}
