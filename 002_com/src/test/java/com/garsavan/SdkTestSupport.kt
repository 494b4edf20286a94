package com.garsavan

import adsbackend.AdsBackendServer
import android.app.Activity
import android.os.Looper
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.realSleep
import com.garsavan.internal.setOnline
import com.garsavan.internal.startBackend
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The backend stand-in, its example config changed by [edit] (e.g. to put the user in holdout). */
fun backend(edit: (String) -> String = { it }): AdsBackendServer =
    startBackend().apply { configFile.writeText(edit(configFile.readText())) }

/**
 * Starts the SDK as a host does, pointed at [backend], after undoing the start of an earlier test
 * (the container is one object for the whole test JVM), and waits for the ads to be started.
 */
fun startSdk(backend: AdsBackendServer, mediation: GarsavanMediationType?, key: String = "sdk-key", userId: String = "user-1") {
    resetSdk()
    GarsavanSdk.initialize(
        RuntimeEnvironment.getApplication(), config(backend, userId = userId), mediation?.let { GarsavanMediationInfo(it, key, emptyMap()) },
        object : GarsavanInitCallback {}, null, null, null,
    )
    if (mediation != null && key.isNotBlank()) pump { adsStarted() }
}

/** Undoes the start of an earlier test (the container is one object for the whole test JVM). */
fun resetSdk() {
    DependencyContainer.sdkScope.coroutineContext.cancelChildren()
    (field("adsScope").get(DependencyContainer) as CoroutineScope).coroutineContext.cancelChildren()
    listOf("isInitialized" to false, "isAdsInitialized" to false, "storedConfig" to null, "mediationType" to null)
        .forEach { (name, value) -> field(name).set(DependencyContainer, value) }
    setOnline(true)
}

/** The backend config is in and the mediation SDK is up. */
fun adsStarted() =
    DependencyContainer.configRepository.initOutcome != null && DependencyContainer.mediationInitializer.initializationState.value

fun config(backend: AdsBackendServer, apiKey: String = "demo-key", userId: String = "user-1") =
    GarsavanInitConfig(apiKey, "demo-app", userId, mapOf("customDomain" to backend.baseUrl))

private fun field(name: String) = DependencyContainer::class.java.getDeclaredField(name).apply { isAccessible = true }

/** Runs the main thread's queue, where the SDK and the ad stand-ins call back, until [condition] holds (10 s at most). */
fun pump(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        realSleep(20)
    }
    assertTrue("condition not met in ${timeoutMs}ms", condition())
}

fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/**
 * Runs a show and waits until the ad is hidden. The SDK collects a show's events on a worker thread,
 * so the main thread, where the ad stand-ins report, waits a moment before it runs.
 */
fun showAndWait(show: (Recorder) -> Unit): Recorder = Recorder().also {
    show(it)
    realSleep(250)
    pump { "hidden" in it.names }
}

/** The events the backend stand-in has received, after the SDK has sent what it holds. */
fun postedEvents(backend: AdsBackendServer): List<JsonObject> {
    runBlocking { DependencyContainer.eventsApiClient.flushEvents() }
    return backend.eventBatches().flatMap { it["events"]!!.jsonArray.map { e -> e.jsonObject } }
}

fun JsonObject.string(key: String) = get(key)?.jsonPrimitive?.content

/** Records every callback of a load, a show or an ad view, by name, with the ad or error. */
class Recorder : GarsavanAdsLoadCallback, GarsavanAdsShowCallback, GarsavanAdsAdViewCallback {
    val calls = CopyOnWriteArrayList<Pair<String, Any>>()
    val names get() = calls.map { it.first }
    fun ad(name: String) = calls.last { it.first == name }.second as GarsavanAd

    override fun onAdLoadSuccess(ad: GarsavanAd) { calls += "loaded" to ad }
    override fun onAdLoadFailed(error: GarsavanAdError) { calls += "loadFailed" to error }
    override fun onAdDisplayed(ad: GarsavanAd) { calls += "displayed" to ad }
    override fun onAdShowFailed(ad: GarsavanAd, error: GarsavanAdError) { calls += "showFailed" to error }
    override fun onAdClicked(ad: GarsavanAd) { calls += "clicked" to ad }
    override fun onAdRevenuePaid(ad: GarsavanAd) { calls += "revenue" to ad }
    override fun onUserRewarded(ad: GarsavanAd) { calls += "rewarded" to ad }
    override fun onAdHidden(ad: GarsavanAd) { calls += "hidden" to ad }
}
