/*
 * Queries the Radio Browser JSON API for station lists and click counts, doing all network work on
 * Dispatchers.IO. Every list request goes through requestStations. It tries each host from
 * discoverHosts in turn, parses the first successful reply into RadioStation objects, and drops
 * entries with a blank stream or a repeated id. Host discovery resolves a round-robin name, maps
 * each address back to a server name and appends two fixed fallback servers.
 */
package br.com.zalranix.app.radio

import br.com.zalranix.app.BuildConfig
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray

/**
 * servers are the Radio Browser servers to ask in turn, as http(s)://host[:port] separated by
 * commas; when blank, they come from discovery and the fixed fallbacks.
 */
class RadioBrowserRepository(private val servers: String = BuildConfig.RADIO_BROWSER_SERVERS) {
    suspend fun loadBrazilStations(limit: Int = 100): List<RadioStation> = loadStationsByCountry("BR", limit)

    suspend fun loadWorldStations(limit: Int = 120): List<RadioStation> = requestStations(
        "/json/stations/search?hidebroken=true&order=clickcount&reverse=true&limit=$limit"
    )

    suspend fun loadStationsByCountry(countryCode: String, limit: Int = 100): List<RadioStation> {
        // The root locale keeps the upper-casing of the code independent of the device language.
        val country = countryCode.uppercase(Locale.ROOT)
        return requestStations(
            "/json/stations/bycountrycodeexact/$country?hidebroken=true&order=clickcount&reverse=true&limit=$limit"
        )
    }

    suspend fun searchStations(query: String, limit: Int = 100): List<RadioStation> {
        // The query is trimmed before form encoding, so " rock fm " is sent as "rock+fm".
        val encoded = URLEncoder.encode(query.trim(), "UTF-8")
        return requestStations(
            "/json/stations/search?name=$encoded&hidebroken=true&order=clickcount&reverse=true&limit=$limit"
        )
    }

    suspend fun registerClick(stationId: String) = withContext(Dispatchers.IO) {
        if (stationId.isBlank()) return@withContext
        // Only the first host is used here; unlike requestStations, there is no retry on other
        // hosts.
        val host = discoverHosts().firstOrNull() ?: return@withContext
        // Failures are ignored; the click counter is best effort.
        runCatching { get("$host/json/url/$stationId") }
        // The explicit Unit stops the block from returning the Result that runCatching produces.
        Unit
    }

    private suspend fun requestStations(path: String): List<RadioStation> = withContext(Dispatchers.IO) {
        // Holds the latest failure, so the thrown error reflects the last host tried.
        var lastError: Throwable? = null
        for (host in discoverHosts()) {
            try {
                // The first host that answers and parses wins, and later hosts are not contacted.
                return@withContext parseStations(get("$host$path"))
                    .filter { it.streamUrl.isNotBlank() }
                    .distinctBy { it.id }
            } catch (error: Throwable) {
                lastError = error
            }
        }
        // The fallback message is used only when no host was tried at all.
        throw lastError ?: IllegalStateException("Não foi possível consultar as rádios.")
    }

    private fun discoverHosts(): List<String> {
        if (servers.isNotBlank()) return servers.split(',').map { it.trim().trimEnd('/') }
        // Any DNS failure yields an empty list, which leaves only the fixed fallbacks.
        val discovered = runCatching {
            InetAddress.getAllByName(DISCOVERY_HOST)
                .mapNotNull { address -> runCatching { address.canonicalHostName }.getOrNull() }
                .filter { it.endsWith(".api.radio-browser.info") && it != DISCOVERY_HOST }
                .distinct()
        }.getOrDefault(emptyList())

        // Discovered servers come first, and distinct removes a fallback that was also discovered
        // while keeping its earlier position.
        return (discovered + listOf("de1.api.radio-browser.info", "nl1.api.radio-browser.info")).distinct().map { "https://$it" }
    }

    private fun get(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        connection.setRequestProperty("User-Agent", USER_AGENT)
        connection.setRequestProperty("Accept", "application/json")
        connection.instanceFollowRedirects = true
        try {
            // Reading responseCode sends the request; any status outside 2xx throws, so
            // requestStations moves on to another host.
            if (connection.responseCode !in 200..299) {
                throw IllegalStateException("Radio Browser HTTP ${connection.responseCode}")
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs on both success and failure, after the body has been fully read.
            connection.disconnect()
        }
    }

    private fun parseStations(json: String): List<RadioStation> {
        val list = JSONArray(json)
        val result = ArrayList<RadioStation>(list.length())
        for (index in 0 until list.length()) {
            // Entries that are not objects are skipped rather than failing the whole list.
            val item = list.optJSONObject(index) ?: continue
            val id = item.optString("stationuuid").trim()
            val name = item.optString("name").trim()
            // The resolved URL is preferred, and a blank one falls back to the raw url field.
            val stream = item.optString("url_resolved").trim().ifBlank { item.optString("url").trim() }
            // A station missing any of these three values is skipped instead of being added with
            // empty fields.
            if (id.isBlank() || name.isBlank() || stream.isBlank()) continue
            result.add(
                RadioStation(
                    id,
                    name,
                    stream,
                    item.optString("favicon").trim(),
                    item.optString("state").trim(),
                    item.optString("tags").trim(),
                    item.optString("codec").trim(),
                    item.optInt("bitrate", 0),
                )
            )
        }
        return result
    }

    companion object {
        private const val DISCOVERY_HOST = "all.api.radio-browser.info"
        private const val USER_AGENT = "Zalranix/0.25.2"
    }
}
