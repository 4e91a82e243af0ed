/*
 * The screens shown before the catalog: loading, connect, waiting for the seller to link the
 * device, and the expired account. Each but loading shows the logo over the app's background.
 */
package br.com.zalranix.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import br.com.zalranix.app.R

@Composable
internal fun LoadingScreen() {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator()
        Text("Carregando...", Modifier.padding(top = 16.dp))
    }
}

@Composable
internal fun ConnectScreen(
    deviceId: String,
    message: String?,
    onConnect: () -> Unit,
    onPairExisting: () -> Unit,
    onClearCredentials: () -> Unit,
) {
    StartScreenFrame("Conecte este aparelho", message) {
        Text("ID do aparelho", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(deviceId, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Button(onClick = onConnect, Modifier.fillMaxWidth()) { Text("Conectar") }
        OutlinedButton(onClick = onPairExisting, Modifier.fillMaxWidth()) { Text("Já tenho assinatura") }
        TextButton(onClick = onClearCredentials) { Text("Limpar credenciais") }
    }
}

@Composable
internal fun WaitingScreen(
    supportCode: String?,
    message: String?,
    onRefresh: () -> Unit,
    onLogout: () -> Unit,
) {
    StartScreenFrame("Aguardando ativação", message) {
        SupportCode(supportCode)
        Button(onClick = onRefresh, Modifier.fillMaxWidth()) { Text("Atualizar") }
        TextButton(onClick = onLogout) { Text("Sair") }
    }
}

@Composable
internal fun ExpiredScreen(
    expiresAt: String?,
    supportCode: String?,
    renewalUrl: String?,
    message: String?,
    onOpenRenewal: (String) -> Unit,
    onClearCredentials: () -> Unit,
) {
    StartScreenFrame("Assinatura expirada", message) {
        if (expiresAt != null) Text("Venceu em $expiresAt")
        SupportCode(supportCode)
        // Without a renewal URL from the server there is nothing to open.
        Button(onClick = { renewalUrl?.let(onOpenRenewal) }, Modifier.fillMaxWidth(), enabled = renewalUrl != null) {
            Text("Renovar")
        }
        TextButton(onClick = onClearCredentials) { Text("Sair") }
    }
}

@Composable
private fun SupportCode(supportCode: String?) {
    Text("Código de atendimento", color = MaterialTheme.colorScheme.onSurfaceVariant)
    Text(supportCode ?: "—", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black)
}

/**
 * The logo, a title and the message above the screen's own content, centred over the background.
 */
@Composable
private fun StartScreenFrame(title: String, message: String?, content: @Composable ColumnScope.() -> Unit) {
    Box(Modifier.fillMaxSize()) {
        Image(
            painterResource(R.drawable.evolution_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(painterResource(R.drawable.zalranix_logo_en), contentDescription = "Zalranix", Modifier.size(144.dp, 48.dp))
            Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            if (message != null) Text(message, color = MaterialTheme.colorScheme.secondary, textAlign = TextAlign.Center)
            content()
        }
    }
}
