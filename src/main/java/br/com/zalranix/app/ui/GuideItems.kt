/*
 * The TV guide of the playing channel under the inline live player: the days the panel has, the
 * chosen day's programs with record, reminder and catch-up actions, and the catch-up bookmarks.
 */
package br.com.zalranix.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import br.com.zalranix.app.data.CatchupBookmark
import br.com.zalranix.app.data.GuidePhase
import br.com.zalranix.app.data.GuideProgram
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val clock = DateTimeFormatter.ofPattern("HH:mm")

private fun dayLabel(date: LocalDate, today: LocalDate): String = when (date) {
    today -> "Hoje"
    today.minusDays(1) -> "Ontem"
    today.plusDays(1) -> "Amanhã"
    else -> date.format(DateTimeFormatter.ofPattern("dd/MM"))
}

internal fun LazyListScope.guideItems(
    state: ZalranixUiState,
    onSelectGuideDate: (LocalDate) -> Unit,
    onRecord: (GuideProgram) -> Unit,
    onReminder: (GuideProgram) -> Unit,
    onPlayCatchup: (GuideProgram) -> Unit,
    onPlayBookmark: (CatchupBookmark) -> Unit,
    onDeleteBookmark: (CatchupBookmark) -> Unit,
) {
    val zone = ZoneId.systemDefault()
    val today = LocalDate.now(zone)
    val day = state.guideDate ?: today
    val days = state.guidePrograms.map { Instant.ofEpochMilli(it.startMs).atZone(zone).toLocalDate() }.distinct()
    item {
        Text("Guia de programação", Modifier.padding(horizontal = 12.dp), fontWeight = FontWeight.Bold)
        if (state.guidePrograms.isEmpty()) Text("Sem programação para este canal.", Modifier.padding(12.dp))
        LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(days) { date -> FilterChip(date == day, { onSelectGuideDate(date) }, { Text(dayLabel(date, today)) }) }
        }
    }
    val now = System.currentTimeMillis()
    items(state.guidePrograms.filter { it.startsOn(day, zone) }, key = { "p${it.startMs}" }) { program ->
        val phase = program.phaseAt(now)
        Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
            val time = clock.format(Instant.ofEpochMilli(program.startMs).atZone(zone)) + "–" + clock.format(Instant.ofEpochMilli(program.endMs).atZone(zone))
            Text(
                if (phase == GuidePhase.ON_AIR) "$time • AO VIVO" else time,
                color = if (phase == GuidePhase.ON_AIR) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(program.title, fontWeight = FontWeight.SemiBold)
            if (program.description.isNotBlank()) Text(program.description, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Row {
                TextButton(onClick = { onRecord(program) }) { Text("Gravar") }
                if (phase == GuidePhase.LATER) ReminderButton { onReminder(program) }
                if (phase == GuidePhase.ENDED && program.hasArchive) TextButton(onClick = { onPlayCatchup(program) }) { Text("Catch-up") }
            }
        }
    }
    if (state.catchupBookmarks.isNotEmpty()) {
        item { Text("Catch-up salvos", Modifier.padding(12.dp), fontWeight = FontWeight.Bold) }
        items(state.catchupBookmarks, key = { "b${it.id}" }) { bookmark ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                Column(Modifier.weight(1f)) {
                    Text(bookmark.title, fontWeight = FontWeight.SemiBold)
                    Text(DateTimeFormatter.ofPattern("dd/MM HH:mm").format(Instant.ofEpochMilli(bookmark.startMs).atZone(zone)))
                }
                TextButton(onClick = { onPlayBookmark(bookmark) }) { Text("Assistir") }
                TextButton(onClick = { onDeleteBookmark(bookmark) }) { Text("Excluir") }
            }
        }
    }
}

/**
 * Lembrar, which first asks to post notifications where Android requires it, since the reminder
 * is a notification.
 */
@Composable
private fun ReminderButton(onReminder: () -> Unit) {
    val context = LocalContext.current
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { onReminder() }
    TextButton(onClick = {
        val granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        if (granted) onReminder() else ask.launch(Manifest.permission.POST_NOTIFICATIONS)
    }) { Text("Lembrar") }
}
