package br.com.zalranix.app

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithText
import br.com.zalranix.app.support.ActiveAccountApi
import br.com.zalranix.app.support.Stub
import br.com.zalranix.app.support.click
import br.com.zalranix.app.support.showApp
import br.com.zalranix.app.support.waitForText
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val panel = Stub("xtream.py")
    private val api = ActiveAccountApi(panel.url)

    @After fun stop() = panel.close()

    private fun requested(path: String) =
        rule.waitUntil(15_000) { File("target/xtream.py.log").readText().contains(path) }

    @Test
    fun homeListsSwitchAndPreviewsOpenTheirEntry() {
        rule.showApp(api, session = "token")
        rule.waitForText("Lista atual")
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[1].performClick()
        rule.waitForText("Posição 1")
        assertEquals(2L, api.selectedListId)
        rule.waitForText("Perseguição Final")
        rule.onAllNodesWithText("Trocando de lista...").assertCountEquals(0)
        rule.click("Perseguição Final")
        rule.waitForText("Tela cheia")
        requested("/movie/demo/demo/1001.mp4")
    }

    @Test
    fun liveCategoriesChannelsFavoritesAndPicker() {
        rule.showApp(api, session = "token")
        rule.click("Ao vivo")
        rule.waitForText("Favoritos (0)")
        rule.click("Desporto")
        rule.click("Arena Desportiva")
        requested("/live/demo/demo/202")
        rule.onNodeWithContentDescription("Favorito: Arena Desportiva").performClick()
        rule.click("‹ Voltar")
        rule.click("Favoritos (1)")
        rule.waitForText("Arena Desportiva")
        rule.click("Trocar canal")
        rule.waitForText("ESCOLHER CANAL")
        rule.onNodeWithContentDescription("Buscar").performClick()
        rule.onNodeWithText("Buscar canal ou categoria").performTextInput("panda")
        rule.click("Canal Panda")
        requested("/live/demo/demo/302")
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("ESCOLHER CANAL")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun movieAndEpisodePlayInlineAndFullScreenAndBackUnwinds() {
        rule.showApp(api, session = "token")
        rule.click("Filmes")
        rule.click("Comédia", substring = true)
        rule.click("Vizinhos Loucos")
        requested("/movie/demo/demo/1006.mp4")
        rule.click("Tela cheia")
        rule.waitForText("Fechar")
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForText("Tela cheia")
        rule.click("Séries")
        rule.click("Séries de Comédia", substring = true)
        rule.click("Escritório Caótico")
        rule.click("Temporada 1 ▾")
        rule.click("Temporada 2 (3)")
        rule.click("Festa de Natal")
        requested("/series/demo/demo/5202.")
        rule.click("Tela cheia")
        rule.click("Fechar")
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForText("Escritório Caótico, Nota 7.4".substringBefore(','))
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForText("Séries de Drama (1)")
    }

    @Test
    fun searchFindsAnEntryInAnotherCategoryAndCountsShow() {
        rule.showApp(api, session = "token")
        rule.click("Filmes")
        rule.waitForText("Comédia (3)")
        // A movie listed in two categories is found once.
        rule.onNodeWithText("Buscar filme").performTextInput("fuga")
        rule.waitForText("Fuga no Deserto")
        assertEquals(1, rule.onAllNodesWithText("Fuga no Deserto").fetchSemanticsNodes().size)
        rule.onNodeWithText("fuga").performTextReplacement("marés")
        rule.click("Marés de Outono")
        requested("/movie/demo/demo/1008.mp4")
    }
}
