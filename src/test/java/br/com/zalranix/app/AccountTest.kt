package br.com.zalranix.app

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import br.com.zalranix.app.data.ConnectRequest
import br.com.zalranix.app.support.ActiveAccountApi
import br.com.zalranix.app.support.Stub
import br.com.zalranix.app.support.appContext
import br.com.zalranix.app.support.await
import br.com.zalranix.app.support.backendApi
import br.com.zalranix.app.support.click
import br.com.zalranix.app.support.showApp
import br.com.zalranix.app.support.waitForText
import br.com.zalranix.app.ui.ServerSettings
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    /** The shell on an active account, whose backend for requests and updates is the stand-in. */
    private fun showShell(backend: Stub) {
        val token = runBlocking { backendApi(backend).connect("key", ConnectRequest("EVN-TESTE", model = "Robolectric", androidVersion = "15")) }.session!!.token
        rule.showApp(ActiveAccountApi("http://127.0.0.1:1"), session = token, settings = ServerSettings(apiBaseUrl = backend.url + "api/v1/"))
    }

    private fun menu(item: String) {
        rule.click("Conta ▾")
        rule.click(item)
    }

    @Test
    fun theAccountDialogShowsTheAccountAndSairReturnsToConnect() = Stub("backend.py").use { backend ->
        showShell(backend)
        menu("Minha conta")
        rule.waitForText("ASSINATURA ATIVA")
        rule.waitForText("Vencimento: 2027-12-31")
        rule.waitForText("Código de atendimento: SUP123")
        rule.waitForText("Usuário: demo")
        rule.waitForText("Aparelho: EVN-", substring = true)
        rule.click("Sair")
        rule.waitForText("Conecte este aparelho")
    }

    @Test
    fun aRequestNeedsATitleThenIsCreatedAndListed() = Stub("backend.py").use { backend ->
        showShell(backend)
        menu("Meus chamados")
        rule.waitForText("Nenhum chamado ainda.")
        rule.click("Série")
        rule.click("Enviar chamado")
        rule.waitForText("Informe o nome ou assunto da solicitação.")
        rule.onNodeWithText("Título").performTextInput("Temporada 3 de Segredos da Ribeira")
        rule.click("Enviar chamado")
        rule.waitForText("Chamado ZX-0001 criado.")
        rule.waitForText("ZX-0001")
        rule.waitForText("Aberto")
        rule.waitForText("Temporada 3 de Segredos da Ribeira")
        assertEquals(2, rule.onAllNodesWithText("Série").fetchSemanticsNodes().size)
    }

    @Test
    fun theUpdateCheckSaysWhenThisIsTheNewestVersion() = Stub("backend.py").use { backend ->
        showShell(backend)
        menu("Verificar atualização")
        rule.waitForText("Seu Zalranix já está na versão mais recente.")
    }

    @Test
    fun aNewerVersionIsOfferedDownloadedAndHandedToTheInstaller() = Stub("backend.py", "--latest-version", "34", "0.20.0").use { backend ->
        showShell(backend)
        menu("Verificar atualização")
        rule.waitForText("Nova versão 0.20.0 disponível.")
        // The dialog's Atualizar, not the one on Home.
        rule.onAllNodesWithText("Atualizar").onLast().performClick()
        rule.waitForText("Download concluído. Abrindo o instalador.")
        rule.await { shadowOf(appContext).peekNextStartedActivity() != null }
        val install = shadowOf(appContext).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("br.com.zalranix.app.fileprovider", install.data!!.authority)
        assertEquals(65_536L, File(appContext.cacheDir, "updates/zalranix-34.apk").length())
    }

    @Test
    fun shareOpensTheShareSheet() = Stub("backend.py").use { backend ->
        showShell(backend)
        menu("Compartilhar")
        val chooser = shadowOf(appContext).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Assista com o Zalranix: https://"))
    }
}
