package br.com.zalranix.app.support

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import br.com.zalranix.app.data.LiveRecordings
import br.com.zalranix.app.data.SessionStore
import br.com.zalranix.app.data.ZalranixApi
import br.com.zalranix.app.data.ZalranixRepository
import br.com.zalranix.app.ui.ZalranixUiState
import br.com.zalranix.app.ui.ZalranixViewModel
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

val appContext: Application get() = ApplicationProvider.getApplicationContext()

/** Lets downloads and recordings find free space, which Robolectric reports as none by default. */
fun registerFreeSpace(blocks: Int = 1_000_000) = ShadowStatFs.registerStats("/", blocks, blocks, blocks)

/** Drops the recordings singleton, which would otherwise keep an earlier test's application. */
fun forgetRecordings() {
    LiveRecordings::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}

/** A view model as the factory builds it, on api, with a stored session. */
fun viewModelOn(api: ZalranixApi): ZalranixViewModel {
    runBlocking { SessionStore(appContext).saveToken("token") }
    forgetRecordings()
    return ZalranixViewModel(ZalranixRepository(appContext, api), appContext)
}

/** Runs the main looper until the view model's state meets the condition. */
fun ZalranixViewModel.awaitState(condition: (ZalranixUiState) -> Boolean): ZalranixUiState {
    val deadline = System.currentTimeMillis() + 15_000
    while (!condition(ui.value)) {
        check(System.currentTimeMillis() < deadline) { "state never matched: ${ui.value}" }
        // Advances the main looper's clock too, so delayed work comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
    return ui.value
}
