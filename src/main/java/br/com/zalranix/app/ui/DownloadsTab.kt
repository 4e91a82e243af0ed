/*
 * The DOWNLOADS tab: the offline downloads with status, progress, size and failure reason, and
 * the recordings with status, size and duration, each with its actions, and the action that
 * clears the offline cache. Also the record buttons the players show.
 */
package br.com.zalranix.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import br.com.zalranix.app.data.LiveRecordingItem
import br.com.zalranix.app.data.LiveRecordingStatus
import br.com.zalranix.app.data.OfflineDownloadItem
import br.com.zalranix.app.data.OfflineDownloadStatus
import br.com.zalranix.app.data.PlayerItem
import java.util.Locale

@Composable
internal fun DownloadsTab(
    state: ZalranixUiState,
    onPlayDownload: (OfflineDownloadItem) -> Unit,
    onDeleteDownload: (OfflineDownloadItem) -> Unit,
    onPlayRecording: (LiveRecordingItem) -> Unit,
    onDeleteRecording: (LiveRecordingItem) -> Unit,
    onStopRecording: (Long) -> Unit,
    onClearOfflineCache: () -> Unit,
) {
    LazyColumn(Modifier.padding(horizontal = 12.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Downloads", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                OutlinedButton(onClick = onClearOfflineCache, enabled = state.offlineDownloads.isNotEmpty()) { Text("Limpar cache offline") }
            }
            if (state.offlineDownloads.isEmpty()) Text("Nenhum download.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        items(state.offlineDownloads, key = { "d${it.downloadId}" }) { item ->
            Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                Text(item.title, fontWeight = FontWeight.SemiBold)
                Text(
                    "${item.status.label} • ${item.progress}% • ${formatBytes(item.downloadedBytes)}" +
                        if (item.totalBytes > 0) " de ${formatBytes(item.totalBytes)}" else "",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                if (item.status == OfflineDownloadStatus.DOWNLOADING) LinearProgressIndicator({ item.progress / 100f }, Modifier.fillMaxWidth())
                item.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Row {
                    if (item.status == OfflineDownloadStatus.COMPLETE) TextButton(onClick = { onPlayDownload(item) }) { Text("Assistir") }
                    TextButton(onClick = { onDeleteDownload(item) }) { Text("Excluir") }
                }
            }
            HorizontalDivider()
        }
        item {
            Text("Gravações", Modifier.padding(top = 16.dp), fontWeight = FontWeight.Bold)
            if (state.liveRecordings.isEmpty()) Text("Nenhuma gravação.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        items(state.liveRecordings, key = { "r${it.recordingId}" }) { item ->
            Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                Text(item.title, fontWeight = FontWeight.SemiBold)
                Text(
                    "${item.status.label} • ${formatBytes(item.bytes)} • ${formatDuration(item.durationMs)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                item.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Row {
                    if (item.status == LiveRecordingStatus.COMPLETE) TextButton(onClick = { onPlayRecording(item) }) { Text("Assistir") }
                    if (item.status == LiveRecordingStatus.RECORDING) TextButton(onClick = { onStopRecording(item.recordingId) }) { Text("Parar") }
                    TextButton(onClick = { onDeleteRecording(item) }) { Text("Excluir") }
                }
            }
            HorizontalDivider()
        }
    }
}

private val OfflineDownloadStatus.label: String
    get() = when (this) {
        OfflineDownloadStatus.QUEUED -> "Na fila"
        OfflineDownloadStatus.DOWNLOADING -> "Baixando"
        OfflineDownloadStatus.COMPLETE -> "Concluído"
        OfflineDownloadStatus.FAILED -> "Falhou"
        OfflineDownloadStatus.PAUSED -> "Pausado"
    }

private val LiveRecordingStatus.label: String
    get() = when (this) {
        LiveRecordingStatus.RECORDING -> "Gravando"
        LiveRecordingStatus.COMPLETE -> "Concluída"
        LiveRecordingStatus.FAILED -> "Falhou"
    }

/** 61000 gives "01:01"; an hour or more gives "1:01:01". */
private fun formatDuration(ms: Long): String {
    val seconds = ms / 1000
    return if (seconds >= 3600) {
        String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    } else {
        String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60)
    }
}

/**
 * Gravar or Parar gravação for a live item; for a movie or episode, Gravar trecho at the player's
 * position, then Concluir trecho.
 */
@Composable
internal fun RecordButton(
    item: PlayerItem,
    player: ExoPlayer,
    active: LiveRecordingItem?,
    onStartLiveRecording: (PlayerItem) -> Unit,
    onStopLiveRecording: (Long) -> Unit,
    onStartVodClip: (PlayerItem, Long) -> Unit,
    onStopVodClip: (Long, Long) -> Unit,
) {
    when {
        item.isLive && active == null -> TextButton(onClick = { onStartLiveRecording(item) }) { Text("Gravar") }
        item.isLive -> TextButton(onClick = { onStopLiveRecording(active!!.recordingId) }) { Text("Parar gravação") }
        active == null -> TextButton(onClick = { onStartVodClip(item, player.currentPosition) }) { Text("Gravar trecho") }
        else -> TextButton(onClick = { onStopVodClip(active.recordingId, player.currentPosition) }) { Text("Concluir trecho") }
    }
}
