/*
 * The RADIO tab: Radio Browser stations of Brazil by default, of the world, of a chosen country or
 * of a search, each as a selectable card, and a play/pause control for the chosen station. The
 * player lives as long as the tab.
 */
package br.com.zalranix.app.radio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import kotlinx.coroutines.launch

private val radioCountries = listOf(
    RadioCountry("PT", "Portugal"),
    RadioCountry("US", "Estados Unidos"),
    RadioCountry("AR", "Argentina"),
    RadioCountry("DE", "Alemanha"),
)

@Composable
internal fun RadioTab(servers: String) {
    val context = LocalContext.current
    val repository = remember(servers) { RadioBrowserRepository(servers) }
    val player = remember(repository) { ZalranixRadioPlayer(context, repository) }
    val currentId = remember { mutableStateOf<String?>(null) }
    val playing = remember { mutableStateOf(false) }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                playing.value = isPlaying
            }
        }
        player.addListener(listener)
        RadioPlayerDisposable(player, listener)
    }
    val scope = rememberCoroutineScope()
    var source by remember { mutableStateOf("Brasil") }
    var stations by remember { mutableStateOf<List<RadioStation>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val load = { label: String, request: suspend () -> List<RadioStation> ->
        source = label
        scope.launch {
            loading = true
            error = null
            runCatching { request() }
                .onSuccess { stations = it }
                .onFailure {
                    stations = emptyList()
                    error = it.message ?: "Não foi possível consultar as rádios."
                }
            loading = false
        }
        Unit
    }
    LaunchedEffect(repository) { load("Brasil") { repository.loadBrazilStations() } }
    val query = remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize()) {
        LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            item { FilterChip(source == "Brasil", { load("Brasil") { repository.loadBrazilStations() } }, { Text("Brasil") }) }
            item { FilterChip(source == "Mundo", { load("Mundo") { repository.loadWorldStations() } }, { Text("Mundo") }) }
            items(radioCountries, key = { it.code }) { country ->
                FilterChip(source == country.label, { load(country.label) { repository.loadStationsByCountry(country.code) } }, { Text(country.label) })
            }
        }
        Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(query.value, { query.value = it }, Modifier.weight(1f), singleLine = true, placeholder = { Text("Buscar rádio") })
            TextButton(onClick = { load("Busca") { repository.searchStations(query.value) } }, enabled = query.value.isNotBlank()) { Text("Buscar") }
        }
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        error?.let { Text(it, Modifier.padding(12.dp), color = MaterialTheme.colorScheme.error) }
        if (!loading && error == null && stations.isEmpty()) Text("Nenhuma rádio encontrada.", Modifier.padding(12.dp))
        stations.firstOrNull { it.id == currentId.value }?.let { station ->
            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(station.name, Modifier.weight(1f), fontWeight = FontWeight.Bold)
                Button(onClick = {
                    val starting = !playing.value
                    if (player.currentStation?.id == station.id) player.toggle() else player.play(station)
                    if (starting) scope.launch { player.registerCurrentStationClick() }
                }) { Text(if (playing.value) "Pausar" else "Tocar") }
            }
        }
        val content = RadioStationItemContent(stations, player, currentId, playing)
        LazyColumn(
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            items(stations.size, key = { stations[it].id }) { index -> with(content) { invoke(index) } }
        }
    }
}
