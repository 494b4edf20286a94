/*
 * Checks that logs from the Kotlin ToyLog and the Java ToyLog both end up as JSON posts once
 * sending is switched on. The queue dispatcher is set to fail fast with "{}", so it answers every
 * post with that body without anything being enqueued. takeRequest then reads the logs in the
 * order they arrive. tearDown turns sending off before closing the server.
 */
package com.callalin.core_ktx

import com.callalin.core.android.NXPApplicationConfigManager
import com.callalin.core.preference.NXToyCommonPreferenceController
import com.callalin.core_ktx.core.log.ToyLog
import com.callalin.core_ktx.core.log.constant.NXPLogFeatureKey
import com.callalin.core_ktx.core.log.model.DefaultCategory
import com.callalin.core_ktx.core.log.model.Promotion
import com.callalin.core_ktx.core.networking.NXPNetworkManager
import com.google.gson.Gson
import java.net.ConnectException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.QueueDispatcher
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ToyLogTest {
    /**
     * A single feature key whose key string "sku" is what appears in the posted features map.
     */
    private enum class Feature(override val key: String) : NXPLogFeatureKey { Sku("sku") }

    private val server = MockWebServer()

    @Before
    fun setUp() {
        NXToyCommonPreferenceController.getInstance().init(RuntimeEnvironment.getApplication())
        NXPApplicationConfigManager.getInstance().init(RuntimeEnvironment.getApplication())
        (server.dispatcher as QueueDispatcher).setFailFast(MockResponse.Builder().body("{}").build())
        server.start()
    }

    @After
    fun tearDown() {
        ToyLog.setSendToServer(false)
        server.close()
    }

    /**
     * Every log post is expected at the root path, and its body is parsed into a map for the
     * checks.
     */
    private fun nextLog(): Map<*, *> = server.takeRequest(10, SECONDS)!!.let {
        assertEquals("/", it.url.encodedPath)
        Gson().fromJson(it.body!!.utf8(), Map::class.java)
    }

    @Test
    fun bothToyLogsReachThePlexLoggerWithLevelCategoryFeaturesAndCaller() {
        server.redirectSender()
        ToyLog.setSendToServer(true)
        // Three calls at three levels: d with a category and features, the Java e with a message
        // only, and dd. The last two are expected to carry category NONE.
        ToyLog.d(Promotion.EventBuilder, "kotlin", mapOf(Feature.Sku to "gem"))
        com.callalin.core.toylog.ToyLog.e("java")
        ToyLog.dd("develop")

        val logs = List(3) { nextLog() }
        assertEquals(listOf("kotlin", "java", "develop"), logs.map { it["message"] })
        assertEquals(listOf("DEBUG", "ERROR", "DEVELOP"), logs.map { it["logLevel"] })
        assertEquals(listOf("EventBuilder", "NONE", "NONE"), logs.map { it["category"] })
        assertEquals(mapOf("sku" to "gem"), logs[0]["features"])
        // className and methodName name this test, which is the caller of the log and not the
        // logger. mk and indexPatternKey are fixed values expected on every log.
        logs.forEach {
            assertEquals("ToyLogTest", it["className"])
            assertEquals("bothToyLogsReachThePlexLoggerWithLevelCategoryFeaturesAndCaller", it["methodName"])
            assertEquals(ToyLog.getInstanceId(), it["instanceId"])
            assertEquals("google", it["mk"])
            assertEquals("toy.sdk.aos", it["indexPatternKey"])
        }
    }

    @Test
    fun aFailedSendIsKeptForTheNextRoundAndTheSendersOwnLogsAreNotCollected() {
        val tried = CountDownLatch(1)
        // Every attempt throws ConnectException before any network I/O. The latch records that at
        // least one send was tried.
        NXPNetworkManager.client = OkHttpClient.Builder().addInterceptor { tried.countDown(); throw ConnectException("refused") }.build()
        ToyLog.setSendToServer(true)
        ToyLog.i(DefaultCategory.COMMON, "kept")
        assertTrue(tried.await(10, SECONDS))

        // Pointing the client at the live server lets the next round succeed. The first post seen
        // must carry the log kept from the failed round.
        server.redirectSender()
        assertEquals("kept", nextLog()["message"])
        // No second post arrives within 3 seconds, so the failed send produced no log of its own
        // that was later collected and sent.
        assertNull(server.takeRequest(3, SECONDS))
    }
}
