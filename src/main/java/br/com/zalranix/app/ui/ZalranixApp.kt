/*
 * Chooses which top-level screen to show from the view model's state, trying the cases in a fixed
 * order: loading, offline with stored content, not connected, active account ready to play,
 * expired account, and a waiting screen for everything else. Every user action is passed on as a
 * view model method reference. The selected tab and the catalog playback positions are kept here
 * with remember, so they survive recomposition but not this composable leaving the composition.
 */
package br.com.zalranix.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

@Composable
internal fun ZalranixApp(
    viewModel: ZalranixViewModel,
    context: Context,
    safeContentPadding: PaddingValues,
    orientationActive: Boolean,
) {
    // collectAsState subscribes to the view model's state stream, and each new value recomposes
    // this function, which re-runs the branch choice below.
    val state by viewModel.ui.collectAsState()
    val account = state.account
    // The main tab starts at Home and changes only through ProfessionalShell's
    // onDestinationChange.
    var mainDestination by remember { mutableStateOf(MainDestination.HOME) }
    // Positions are in milliseconds, and 0 means the start of the item.
    var catalogFullscreenStartMs by remember { mutableStateOf(0L) }
    var catalogReturnPositionMs by remember { mutableStateOf(0L) }
    // The orientation request is re-issued on every composition using the current flag.
    RequestedOrientation(orientationActive)
    ZalranixContentRoot(safeContentPadding) {
        // Order matters: the offline check comes before the connection check, so an offline device
        // with downloads or recordings gets the offline screen. An offline device with nothing
        // stored falls through to the connect screen.
        if (state.loading) {
            LoadingScreen()
        } else if (state.offlineLibraryAvailable && (state.offlineDownloads.isNotEmpty() || state.liveRecordings.isNotEmpty())) {
            // Without a connection, only locally stored content can be offered.
            OfflineOnlyScreen(
                state = state,
                onSelectDownload = viewModel::playOffline,
                onDeleteDownload = viewModel::deleteOffline,
                recordings = state.liveRecordings,
                onSelectRecording = viewModel::playRecording,
                onDeleteRecording = viewModel::deleteRecording,
            )
        } else if (!state.connected) {
            ConnectScreen(
                deviceId = state.deviceId,
                message = state.errorMessage,
                onConnect = viewModel::connect,
                onPairExisting = viewModel::pairExistingSubscription,
                onClearCredentials = viewModel::clearStoredCredentials,
            )
        } else if (account?.active == true && state.playbackReady) {
            // Both conditions must hold. An active account without playbackReady skips the expired
            // check, because active is not expired, and reaches the waiting screen.
            ProfessionalShell(
                state = state,
                onSelectChannel = viewModel::selectEntry,
                destination = mainDestination,
                onDestinationChange = { mainDestination = it },
                onSelectQuality = viewModel::selectPlaybackQuality,
                onSetSubtitleTextSizeSp = viewModel::setSubtitleTextSizeSp,
                onClearOfflineCache = viewModel::clearOfflineCache,
                onPlayOfflineCopy = viewModel::playOfflineCopy,
                onDeleteDownload = viewModel::deleteOffline,
                onPlayDownload = viewModel::playOffline,
                onDeleteRecording = viewModel::deleteRecording,
                onPlayRecording = viewModel::playRecording,
                onSelectGuideDate = viewModel::selectGuideDate,
                onRecordGuideProgram = viewModel::recordGuideProgram,
                onReminderGuideProgram = viewModel::reminderGuideProgram,
                onPlayCatchup = viewModel::playCatchup,
                onPlayCatchupBookmark = viewModel::playCatchupBookmark,
                onDeleteCatchupBookmark = viewModel::deleteCatchupBookmark,
                onShareApp = viewModel::shareApp,
                returnPositionMs = catalogReturnPositionMs,
                onCatalogFullscreenStart = { position -> catalogFullscreenStartMs = position },
                fullscreenStartMs = catalogFullscreenStartMs,
                onCatalogFullscreenEnd = { position -> catalogReturnPositionMs = position },
                onLogout = viewModel::clearStoredCredentials,
                onSelectList = viewModel::selectList,
                onRefresh = viewModel::refresh,
                onSelectSection = viewModel::selectSection,
                onSelectCategory = viewModel::selectCategory,
                onOpenFavorites = viewModel::openFavorites,
                onToggleFavorite = viewModel::toggleFavoriteChannel,
                onSelectEntry = viewModel::selectEntry,
                onPlayEpisode = viewModel::playEpisode,
                onOpenLiveFullscreen = viewModel::openInlineLiveFullscreen,
                onOpenCatalogFullscreen = viewModel::openInlineCatalogFullscreen,
                onClosePlayer = viewModel::closePlayer,
                onBack = viewModel::back,
                onDownloadMovie = viewModel::downloadMovie,
                onDownloadEpisode = viewModel::downloadEpisode,
                onStartLiveRecording = viewModel::startLiveRecording,
                onStopLiveRecording = viewModel::stopLiveRecording,
                activeRecordingFor = viewModel::activeRecordingFor,
                onStartVodClip = viewModel::startVodClip,
                onStopVodClip = viewModel::stopVodClip,
            )
        } else if (account?.expired == true) {
            // The renewal URL is handed to whichever app handles ACTION_VIEW for it, such as a
            // browser.
            ExpiredScreen(
                expiresAt = account.expiresAt,
                supportCode = state.supportCode,
                renewalUrl = state.renewalUrl,
                message = state.errorMessage,
                onOpenRenewal = { url -> context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) },
                onClearCredentials = viewModel::clearStoredCredentials,
            )
        } else {
            // Catch-all case, for example a null account, or one that is neither active nor
            // expired.
            WaitingScreen(
                supportCode = state.supportCode,
                message = state.errorMessage,
                onRefresh = viewModel::refresh,
                onLogout = viewModel::clearStoredCredentials,
            )
        }
    }
}
