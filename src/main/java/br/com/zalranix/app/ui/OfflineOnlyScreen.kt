/*
 * The offline library shown when the server cannot be reached: completed downloads and recordings,
 * each with play and delete, and above them the player for the one chosen.
 */
package br.com.zalranix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import br.com.zalranix.app.R
import br.com.zalranix.app.data.LiveRecordingItem
import br.com.zalranix.app.data.LiveRecordingStatus
import br.com.zalranix.app.data.OfflineDownloadItem
import br.com.zalranix.app.data.OfflineDownloadStatus
import java.util.Locale

@Composable
internal fun OfflineOnlyScreen(
    state: ZalranixUiState,
    onSelectDownload: (OfflineDownloadItem) -> Unit,
    onDeleteDownload: (OfflineDownloadItem) -> Unit,
    recordings: List<LiveRecordingItem>,
    onSelectRecording: (LiveRecordingItem) -> Unit,
    onDeleteRecording: (LiveRecordingItem) -> Unit,
) {
    val downloads = state.offlineDownloads.filter { it.status == OfflineDownloadStatus.COMPLETE }
    val completeRecordings = recordings.filter { it.status == LiveRecordingStatus.COMPLETE }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Image(painterResource(R.drawable.zalranix_logo_en), contentDescription = "Zalranix", Modifier.size(96.dp, 32.dp))
        Text("Biblioteca Offline", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.secondary) }
        state.playerItem?.let { item ->
            Text(item.title, fontWeight = FontWeight.Bold)
            VideoSurface(rememberZalranixPlayer(item), Modifier.fillMaxWidth().aspectRatio(16f / 9f))
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            item { Text("Downloads", fontWeight = FontWeight.Bold) }
            items(downloads, key = { "d${it.downloadId}" }) { item ->
                LibraryRow(item.title, formatBytes(item.downloadedBytes), { onSelectDownload(item) }, { onDeleteDownload(item) })
            }
            item { Text("Gravações", fontWeight = FontWeight.Bold) }
            items(completeRecordings, key = { "r${it.recordingId}" }) { item ->
                LibraryRow(item.title, formatBytes(item.bytes), { onSelectRecording(item) }, { onDeleteRecording(item) })
            }
        }
    }
}

@Composable
internal fun LibraryRow(title: String, detail: String, onPlay: () -> Unit, onDelete: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        TextButton(onClick = onPlay) { Text("Assistir") }
        TextButton(onClick = onDelete) { Text("Excluir") }
    }
}

/** 1536 gives "1.5 KB"; sizes grow by 1024 up to GB. */
internal fun formatBytes(bytes: Long): String {
    var value = bytes.toDouble()
    for (unit in listOf("B", "KB", "MB")) {
        if (value < 1024) return if (unit == "B") "$bytes B" else String.format(Locale.ROOT, "%.1f %s", value, unit)
        value /= 1024
    }
    return String.format(Locale.ROOT, "%.1f GB", value)
}
