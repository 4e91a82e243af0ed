/*
 * Tests the radio screen against a stub station directory. The screen lists Brazil, switches
 * country, searches with no match and then for jazz, and plays a station, which raises its click
 * count on the server. The MP3 decoder registered before each test lets playback run under
 * Robolectric. RadioBrowserRepositoryTest checks the fallback to the next server in the list and
 * how loaded stations are filtered.
 */
package br.com.zalranix.app

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import br.com.zalranix.app.radio.RadioBrowserRepository
import br.com.zalranix.app.support.ActiveAccountApi
import br.com.zalranix.app.support.Stub
import br.com.zalranix.app.support.await
import br.com.zalranix.app.support.click
import br.com.zalranix.app.support.showApp
import br.com.zalranix.app.support.waitForText
import br.com.zalranix.app.ui.ServerSettings
import java.net.URL
import kotlinx.coroutines.runBlocking
import android.media.MediaFormat
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class RadioTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val radio = Stub("radio.py")

    @After fun stop() = radio.close()

    /** Robolectric has no audio decoders: this one turns each MP3 frame into its 1152 silent stereo samples. */
    @Before fun decoder() {
        // The codec is offered for any format with the audio/mpeg MIME type.
        val mp3 = MediaFormat().apply { setString(MediaFormat.KEY_MIME, "audio/mpeg") }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("test.mp3.decoder").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(mp3).build())
                .build(),
        )
        // 4_608 output bytes are one MP3 frame's 1152 samples × 2 channels × 2 bytes; input
        // buffers hold up to 8_192 bytes.
        ShadowMediaCodec.addDecoder("test.mp3.decoder", ShadowMediaCodec.CodecConfig(8_192, 4_608) { input, output ->
            input.position(input.limit())
            // Zero bytes are silence.
            output.put(ByteArray(4_608))
        })
    }

    /**
     * Fetches the station's JSON from the stub and extracts clickcount; the regex needs exactly
     * one space after the colon, and !! throws if the field is absent.
     */
    private fun clicks(uuid: String) =
        Regex("\"clickcount\": (\\d+)").find(URL("${radio.url}json/stations/byuuid/$uuid").readText())!!.groupValues[1].toInt()

    @Test
    fun stationsOfBrazilACountryAndASearchPlayAndCountTheClick() {
        // No panel answers on port 1; only the radio server list, pointed at the stub, is used
        // here.
        rule.showApp(ActiveAccountApi("http://127.0.0.1:1"), session = "token", settings = ServerSettings(radioBrowserServers = radio.url))
        rule.click("Rádio")
        rule.waitForText("Rádio Rock Brasil")
        rule.click("Portugal")
        rule.waitForText("Fado Eterno")
        rule.onNodeWithText("Buscar rádio").performTextInput("nada assim")
        rule.click("Buscar")
        rule.waitForText("Nenhuma rádio encontrada.")
        // Replaces the text of the search field, which now shows the earlier query.
        rule.onNodeWithText("nada assim").performTextReplacement("jazz")
        rule.click("Buscar")
        val uuid = "b1a0c0de-0000-4000-8000-000000000009"
        val before = clicks(uuid)
        rule.click("Smooth Jazz Lounge")
        rule.waitForText("Selecionada")
        rule.click("Tocar")
        // Playing must register exactly one click, read back from the server.
        rule.await({ clicks(uuid) }) { clicks(uuid) == before + 1 }
        rule.click("Pausar")
        rule.waitForText("Tocar")
    }
}

@RunWith(RobolectricTestRunner::class)
class RadioBrowserRepositoryTest {
    @Test
    fun theNextServerAnswersAfterAFailureAndStationsAreCleanedUp() {
        Stub("radio.py").use { radio ->
            val stations = runBlocking { RadioBrowserRepository("http://127.0.0.1:1, ${radio.url}").loadBrazilStations() }
            // Compares stations by the last two characters of their ids.
            val ids = stations.map { it.id.takeLast(2) }
            // 03 has no stream, 05 failed its last check, and 02's repeat is dropped, keeping the first.
            assertEquals(listOf("06", "01", "02", "04"), ids)
            assertEquals("Samba FM", stations.single { it.id.endsWith("02") }.name)
            assert(stations.single { it.id.endsWith("04") }.streamUrl.endsWith("/stream/b1a0c0de-0000-4000-8000-000000000004"))
        }
        // With only an unreachable server, the connection error reaches the caller as a
        // ConnectException.
        assertThrows(java.net.ConnectException::class.java) {
            runBlocking { RadioBrowserRepository("http://127.0.0.1:1").loadWorldStations() }
        }
    }
}
