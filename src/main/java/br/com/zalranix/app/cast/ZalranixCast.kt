/*
 * Connects a Compose player screen to the Cast framework. rememberZalranixCastController keeps one
 * controller per application context and feeds it the current item and callbacks on each
 * recomposition. It also listens to Cast session events, loads media when the loaded content id
 * differs from the item's url, and polls remote state while connected. ZalranixCastButton either
 * disconnects or opens ZalranixCastChooser. The chooser lists enabled MediaRouter routes matching
 * the Cast selector and selects one on tap. The session events that follow reach the controller
 * through the listener registered here.
 */
package br.com.zalranix.app.cast

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import br.com.zalranix.app.data.PlayerItem
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import kotlinx.coroutines.delay

/**
 * The remembered controller survives recomposition and is recreated only when the application
 * context changes. The assignments below run on every recomposition, so the controller always
 * holds the newest item.
 */
@Composable
internal fun rememberZalranixCastController(
    item: PlayerItem?,
    positionProvider: () -> Long,
    onCastStarted: () -> Unit = {},
    onCastEnded: (Long) -> Unit = {}
): ZalranixCastController {
    val context = LocalContext.current
    val appCtx = context.applicationContext
    val controller = remember(appCtx) { ZalranixCastController(appCtx) }
    val latestPositionProvider by rememberUpdatedState(positionProvider)
    val latestCastStarted by rememberUpdatedState(onCastStarted)
    val latestCastEnded by rememberUpdatedState(onCastEnded)

    // A null item skips the load effect below, but the polling loop still runs while connected.
    controller.item = item
    // Stable lambdas that always forward to the most recent callbacks
    controller.positionProvider = { latestPositionProvider() }
    controller.onCastStarted = { latestCastStarted() }
    controller.onCastEnded = { latestCastEnded(it) }

    // runCatching turns a failure to get the shared CastContext into null. With null, no listener
    // is registered, and the effect only calls refreshSessionState once.
    val castContext = remember(appCtx) {
        runCatching { CastContext.getSharedInstance(context.applicationContext) }.getOrNull()
    }
    // Keyed on the item url too, so changing media re-registers the listener and forces a fresh
    // refreshSessionState. Every session callback, including failures and suspensions, only asks
    // the controller to re-read its state rather than interpreting the event itself.
    DisposableEffect(castContext, item?.url) {
        val sessionManager = castContext?.sessionManager
        val listener = object : SessionManagerListener<CastSession> {
            override fun onSessionStarting(session: CastSession) = controller.refreshSessionState()
            override fun onSessionStarted(session: CastSession, sessionId: String) = controller.refreshSessionState()
            override fun onSessionStartFailed(session: CastSession, error: Int) = controller.refreshSessionState()
            override fun onSessionEnding(session: CastSession) = controller.refreshSessionState()
            override fun onSessionEnded(session: CastSession, error: Int) = controller.refreshSessionState()
            override fun onSessionResuming(session: CastSession, sessionId: String) = controller.refreshSessionState()
            override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) = controller.refreshSessionState()
            override fun onSessionResumeFailed(session: CastSession, error: Int) = controller.refreshSessionState()
            override fun onSessionSuspended(session: CastSession, reason: Int) = controller.refreshSessionState()
        }
        sessionManager?.addSessionManagerListener(listener, CastSession::class.java)
        // Called once right after registering, so the controller reflects the current session
        // before any callback arrives.
        controller.refreshSessionState()
        onDispose {
            sessionManager?.removeSessionManagerListener(listener, CastSession::class.java)
        }
    }

    // Restarts whenever the url or the connection flag changes. If the receiver's loaded content
    // id equals item.url, nothing is reloaded, so reconnecting to a receiver already playing this
    // url does not restart it. A thrown lookup, or a missing session, client or media info, yields
    // null, which counts as a mismatch whenever item.url is not null.
    LaunchedEffect(item?.url, controller.connected) {
        if (item != null && controller.connected) {
            val loadedUrl = runCatching {
                CastContext.getSharedInstance(context.applicationContext)
                    .sessionManager
                    .currentCastSession
                    ?.remoteMediaClient
                    ?.mediaInfo
                    ?.contentId
            }.getOrNull()
            if (loadedUrl != item.url) {
                controller.loadCurrentMedia()
            }
        }
    }

    // The loop re-reads controller.connected on each pass and exits once it is false. A change to
    // either key cancels the running loop, even mid-delay, and starts a new one. With 500 ms
    // between passes, remote state is refreshed about twice a second.
    LaunchedEffect(controller.connected, item?.url) {
        while (controller.connected) {
            controller.refreshRemoteState()
            delay(500L)
        }
    }

    return controller
}

/**
 * The label and colour follow controller.connected. A tap while connected disconnects at once with
 * no confirmation; otherwise the chooser opens. showChooser lives only in this composable, so the
 * dialog goes away if the button leaves composition.
 */
@Composable
fun ZalranixCastButton(
    controller: ZalranixCastController,
    modifier: Modifier = Modifier
) {
    var showChooser by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .background(Color.Black.copy(alpha = .34f), RoundedCornerShape(22.dp))
            .clickable {
                if (controller.connected) controller.disconnect() else showChooser = true
            },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = if (controller.connected) "■ Desconectar" else "▣ Transmitir",
            color = if (controller.connected) Color(0xFF86EFAC) else Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }

    if (showChooser) {
        ZalranixCastChooser(
            onDismiss = { showChooser = false }
        )
    }
}

@Composable
private fun ZalranixCastChooser(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val appCtx = context.applicationContext
    val castContext = remember(appCtx) {
        runCatching { CastContext.getSharedInstance(context.applicationContext) }.getOrNull()
    }
    val mediaRouter = remember(context) { MediaRouter.getInstance(context) }
    // Falls back to MediaRouteSelector.EMPTY, so the filtering and callback registration below
    // always receive a non-null selector.
    val selector = remember(castContext) { castContext?.mergedSelector ?: MediaRouteSelector.EMPTY }
    val routes = remember { mutableStateOf(listOf<MediaRouter.RouteInfo>()) }

    // Rebuilds the whole list from mediaRouter.routes on each call, dropping disabled routes and
    // those not matching the selector. Assigning routes.value recomposes the dialog.
    fun refresh() {
        routes.value = mediaRouter.routes.filter { route ->
            route.isEnabled && route.matchesSelector(selector)
        }
    }

    // refresh runs before the callback is added, so routes MediaRouter already knows appear at
    // once. CALLBACK_FLAG_REQUEST_DISCOVERY requests active scanning while the dialog is shown,
    // and removing the callback on dispose withdraws that request.
    DisposableEffect(mediaRouter, selector) {
        val callback = object : MediaRouter.Callback() {
            override fun onRouteAdded(router: MediaRouter, route: MediaRouter.RouteInfo) = refresh()
            override fun onRouteRemoved(router: MediaRouter, route: MediaRouter.RouteInfo) = refresh()
            override fun onRouteChanged(router: MediaRouter, route: MediaRouter.RouteInfo) = refresh()
        }
        refresh()
        mediaRouter.addCallback(selector, callback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY)
        onDispose { mediaRouter.removeCallback(callback) }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Fechar") }
        },
        title = { Text("Transmitir para dispositivo", fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The searching message shows both before discovery finds anything and if nothing
                // is ever found; there is no timeout.
                if (routes.value.isEmpty()) {
                    Text("Procurando dispositivos compatíveis na mesma rede Wi‑Fi...")
                } else {
                    routes.value.forEach { route ->
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The dialog closes right after selection. Connection progress
                                    // arrives through the session listener, not here.
                                    mediaRouter.selectRoute(route)
                                    onDismiss()
                                }
                                .padding(horizontal = 10.dp, vertical = 12.dp)
                        ) {
                            Text(route.name, fontWeight = FontWeight.Medium)
                        }
                    }
                }
                Spacer(Modifier.height(4.dp))
            }
        }
    )
}
