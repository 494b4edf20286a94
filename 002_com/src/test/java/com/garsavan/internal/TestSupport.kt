/*
 * Shared helpers for the analytics tests. They give a lifecycle and a clock the test drives by
 * hand, a local ads backend on a free port, switches for Robolectric's network state, and a wait
 * in real time. Pipeline wires the events client, device info and repository together. A test
 * builds a Pipeline against the backend's URL, flips connectivity with setOnline, and sends the
 * app to the background with TestLifecycle.pause. It waits with awaitTrue because the client's
 * work runs on Dispatchers.IO threads.
 */
package com.garsavan.internal

import adsbackend.AdsBackendServer
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.garsavan.internal.backend.EventsApiClient
import com.garsavan.internal.initialization.CustomDomain
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.service.CachedGaidProvider
import com.garsavan.internal.service.DeviceInfoProvider
import com.garsavan.internal.service.SessionManager
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.storage.InMemoryLocalStorage
import com.garsavan.internal.storage.LocalStorage
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import java.io.File
import java.nio.file.Files
import java.util.concurrent.locks.LockSupport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo

/** The process lifecycle as the tests drive it. */
class TestLifecycle : Lifecycle() {
    /**
     * pause() casts each observer to LifecycleEventObserver, so every observer registered here
     * must be of that kind.
     */
    private val observers = mutableListOf<LifecycleObserver>()
    /**
     * The reported state never changes; pause() only delivers ON_PAUSE events and leaves
     * currentState at RESUMED.
     */
    override val currentState: State get() = State.RESUMED
    override fun addObserver(observer: LifecycleObserver) { observers += observer }
    override fun removeObserver(observer: LifecycleObserver) { observers -= observer }

    /**
     * Each observer gets ON_PAUSE from a one-off owner whose lifecycle is this one, so observers
     * that check the owner see this lifecycle.
     */
    fun pause() = observers.forEach {
        (it as LifecycleEventObserver).onStateChanged(object : LifecycleOwner { override val lifecycle = this@TestLifecycle }, Event.ON_PAUSE)
    }
}

/**
 * currentTimeMillis returns whatever now holds, so time only moves when a test assigns it.
 */
internal class TestClock(var now: Long = 1_700_000_000_000L) : TimeProvider {
    override fun currentTimeMillis() = now
}

/** The backend stand-in on a free port, with the example config copied so a test may change it. */
fun startBackend(): AdsBackendServer {
    // Each call gets its own temporary folder, so two backends never share a config or a batches
    // folder.
    val dir = Files.createTempDirectory("ads-backend").toFile()
    // The example config is read relative to the working directory, so the tests must run from the
    // module folder for ../stubs to resolve.
    val config = File(dir, "config.json").apply { writeText(File("../stubs/data/ads-backend.json").readText()) }
    return AdsBackendServer(0, config, File(dir, "batches")).start()
}

fun setOnline(online: Boolean) {
    val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Online installs a connected Wi-Fi NetworkInfo, and offline sets the active network to null,
    // which the shadow reports as no connection.
    shadowOf(manager).setActiveNetworkInfo(
        if (online) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null
    )
    // Registered callbacks hear onAvailable only when going online; going offline sends no onLost,
    // so listeners learn of it only through the active network.
    if (online) shadowOf(manager).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
}

/** Waits in real time (Robolectric's clock stands still), up to [timeoutMs]. */
fun awaitTrue(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    var waited = 0L
    // The count adds 20 per sleep and does not measure elapsed time, so a slow condition can
    // stretch the real wait past timeoutMs.
    while (!condition() && waited < timeoutMs) { realSleep(20); waited += 20 }
    // The condition is checked once more, so it still passes if it turned true during the last
    // sleep.
    assertTrue("condition not met in ${timeoutMs}ms", condition())
}

/**
 * parkNanos takes nanoseconds, so 20 ms becomes 20,000,000; it throws no InterruptedException and
 * may return early.
 */
fun realSleep(ms: Long) = LockSupport.parkNanos(ms * 1_000_000)

/** The analytics pipeline wired as the SDK's container wires it, for app `demo-app` and user `user-1`. */
internal class Pipeline(
    backendUrl: String,
    val storage: LocalStorage = InMemoryLocalStorage(),
    val clock: TimeProvider = TestClock(),
    engine: HttpClientEngine = OkHttp.create(),
) {
    // SupervisorJob keeps one failed coroutine from cancelling the pipeline's other work.
    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    val lifecycle = TestLifecycle()
    val app: Context = RuntimeEnvironment.getApplication()
    // The custom-domain parameter points the events client at the local backend, and the lambda
    // throws if it is ever called.
    val endpoint = CustomDomain.resolveEndpoint(mapOf(CustomDomain.PARAMETER to backendUrl)) { error("no real host in tests") }
    // The lifecycle observer is built on TestLifecycle, so pause() reaches the client, and the
    // client shares the storage and clock a test can inspect.
    val events = EventsApiClient(
        scope, "demo-key", endpoint, clock, ApplicationLifecycleObserver(scope, lifecycle), engine,
        localStorage = storage, connectivityMonitor = ConnectivityMonitor(app), appId = "demo-app", sdkVersion = "2.5.2", userId = "user-1",
    )
    // The GAID lookup returns a fixed value on an Unconfined scope, so it starts on the calling
    // thread.
    val deviceInfo = DeviceInfoProvider(app, SessionManager(storage, clock), CachedGaidProvider({ "gaid-1" }, CoroutineScope(Dispatchers.Unconfined)))
    // The repository sends through the same events client and clock, so events it builds go out
    // through the pipeline above.
    val repository = EventRepository(events, "demo-app", clock, "user-1", "2.5.2", deviceInfo, UniqueIdGenerator())
}
