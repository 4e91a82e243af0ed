/*
 * The shell header's account actions: the account dialog, the support requests page (a form and
 * the list), the update check with the download of a newer version, share and logout.
 */
package br.com.zalranix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import br.com.zalranix.app.data.ZalranixRequestItemDto
import br.com.zalranix.app.data.ZalranixRequestService
import br.com.zalranix.app.update.AppUpdater
import br.com.zalranix.app.update.UpdateInfo
import kotlinx.coroutines.launch

internal enum class AccountAction(val label: String) {
    ACCOUNT("Minha conta"),
    REQUESTS("Meus chamados"),
    UPDATE("Verificar atualização"),
}

/**
 * The header's menu. The account and update open as dialogs here; the requests, a form, open as a
 * page of the shell through onOpenRequests.
 */
@Composable
internal fun AccountMenu(state: ZalranixUiState, onOpenRequests: () -> Unit, onShareApp: () -> Unit, onLogout: () -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    var open by remember { mutableStateOf<AccountAction?>(null) }
    Box {
        TextButton(onClick = { expanded = true }) { Text("Conta ▾") }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            AccountAction.entries.forEach { action ->
                DropdownMenuItem(text = { Text(action.label) }, onClick = {
                    expanded = false
                    if (action == AccountAction.REQUESTS) onOpenRequests() else open = action
                })
            }
            DropdownMenuItem(text = { Text("Compartilhar") }, onClick = { expanded = false; onShareApp() })
            DropdownMenuItem(text = { Text("Sair") }, onClick = { expanded = false; onLogout() })
        }
    }
    val close = { open = null }
    when (open) {
        AccountAction.ACCOUNT -> AccountDialog(state, onLogout, close)
        AccountAction.UPDATE -> UpdateDialog(close)
        else -> Unit
    }
}

@Composable
private fun AccountDialog(state: ZalranixUiState, onLogout: () -> Unit, onDismiss: () -> Unit) {
    val account = state.account
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Minha conta") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                MinhaContaDialogContent(account?.trial == true, account?.active == true, account)()
                Text("Vencimento: ${account?.expiresAt ?: "—"}")
                Text("Código de atendimento: ${state.supportCode ?: "—"}")
                Text("Usuário: ${state.username ?: "—"}")
                Text("Aparelho: ${state.deviceId}")
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Fechar") } },
        dismissButton = { TextButton(onClick = { onDismiss(); onLogout() }) { Text("Sair") } },
    )
}

private val requestTypes = listOf("MOVIE" to "Filme", "SERIES" to "Série", "LIVE" to "Canal", "PROBLEM" to "Problema")

/** Open requests are amber, those being handled blue, the answered green and the refused red. */
private fun statusColor(status: String): Color = when (status.uppercase()) {
    "OPEN", "PENDING" -> Color(0xFFFBBF24)
    "IN_PROGRESS" -> Color(0xFF60A5FA)
    "DONE", "RESOLVED", "CLOSED" -> Color(0xFF6EE7B7)
    "REJECTED" -> Color(0xFFFF6B7A)
    else -> Color(0xFF9CA8BA)
}

@Composable
internal fun RequestsPage(onClose: () -> Unit) {
    val context = LocalContext.current
    val apiBaseUrl = LocalServerSettings.current.apiBaseUrl
    val requestService = remember(apiBaseUrl) { ZalranixRequestService(context, apiBaseUrl) }
    val scope = rememberCoroutineScope()
    val myRequests = remember { mutableStateOf(emptyList<ZalranixRequestItemDto>()) }
    val myRequestsError = remember { mutableStateOf<String?>(null) }
    val requestsLoading = remember { mutableStateOf(true) }
    val reload = {
        requestsLoading.value = true
        myRequestsError.value = null
        scope.launch { loadMyRequests(requestService, myRequests, myRequestsError, requestsLoading) }
    }
    LaunchedEffect(requestService) { reload() }
    var type by remember { mutableStateOf("MOVIE") }
    var title by remember { mutableStateOf("") }
    var details by remember { mutableStateOf("") }
    var outcome by remember { mutableStateOf<String?>(null) }
    Column(Modifier.padding(horizontal = 12.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        BackHeader("Meus chamados", onClose)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            requestTypes.forEach { (value, label) -> FilterChip(type == value, { type = value }, { Text(label) }) }
        }
        OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), singleLine = true, placeholder = { Text("Título") })
        OutlinedTextField(details, { details = it }, Modifier.fillMaxWidth(), placeholder = { Text("Detalhes") })
        TextButton(onClick = {
            scope.launch {
                runCatching { requestService.submit(type, title, details) }
                    .onSuccess { response ->
                        outcome = response.request?.message ?: "Chamado ${response.request?.ticketNumber.orEmpty()} criado."
                        title = ""
                        details = ""
                        reload()
                    }
                    .onFailure { outcome = it.message ?: "Não foi possível enviar a solicitação." }
            }
        }) { Text("Enviar chamado") }
        outcome?.let { Text(it, color = MaterialTheme.colorScheme.secondary) }
        if (requestsLoading.value) Text("Carregando chamados...")
        myRequestsError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (!requestsLoading.value && myRequestsError.value == null && myRequests.value.isEmpty()) Text("Nenhum chamado ainda.")
        myRequests.value.forEach { request ->
            val color = statusColor(request.status)
            Surface(shape = RoundedCornerShape(14.dp), color = color.copy(alpha = 0.08f)) {
                Column {
                    MyRequestsStatusText(request.statusLabel.ifBlank { request.status }, color)()
                    RequestCardContent(request, color, request.status)
                }
            }
        }
    }
}

@Composable
private fun UpdateDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val apiBaseUrl = LocalServerSettings.current.apiBaseUrl
    val updateInfo: MutableState<UpdateInfo?> = remember { mutableStateOf(null) }
    val dialogText = remember { mutableStateOf<String?>(null) }
    val checking = remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(apiBaseUrl) { checkForUpdates(updateInfo, dialogText, checking, apiBaseUrl) }
    val info = updateInfo.value
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Atualização") },
        text = {
            Text(
                when {
                    checking.value -> "Verificando atualização..."
                    info != null -> dialogText.value ?: "Nova versão ${info.versionName} disponível."
                    else -> dialogText.value.orEmpty()
                },
            )
        },
        confirmButton = {
            if (info != null) {
                TextButton(onClick = {
                    dialogText.value = "Baixando a versão ${info.versionName}..."
                    scope.launch {
                        runCatching { AppUpdater.download(context, info) }
                            .onSuccess { apk ->
                                dialogText.value = "Download concluído. Abrindo o instalador."
                                AppUpdater.install(context, apk)
                            }
                            .onFailure { dialogText.value = "Não foi possível baixar a atualização." }
                    }
                }) { Text("Atualizar") }
            } else {
                TextButton(onClick = onDismiss) { Text("Fechar") }
            }
        },
        dismissButton = { if (info != null) TextButton(onClick = onDismiss) { Text("Depois") } },
    )
}
