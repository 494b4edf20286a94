/*
 * Drives NXPNetworkManager end to end against a local MockWebServer under Robolectric, together
 * with NXPSerialTask and FetchGtableCallback. setUp first initializes the two config singletons.
 * It then starts the server and swaps the manager's client for one that rewrites every URL to that
 * server, so requests built for the real host land locally. Every request goes through send, which
 * polls the main looper until the callback fires and checks that it fired on the main thread.
 */
package com.callalin.core_ktx

import android.os.Looper
import com.callalin.core.android.NXPApplicationConfigManager
import com.callalin.core.preference.NXToyCommonPreferenceController
import com.callalin.core_ktx.core.NXPErrorCode
import com.callalin.core_ktx.core.networking.NXPError
import com.callalin.core_ktx.core.networking.NXPNetworkCallback
import com.callalin.core_ktx.core.networking.NXPNetworkManager
import com.callalin.core_ktx.core.networking.interfaces.NXPRequest
import com.callalin.core_ktx.core.networking.interfaces.NXPResponse
import com.callalin.core_ktx.core.networking.rpcs.inface.gtable.response.NXPGtableResponse
import com.callalin.core_ktx.core.networking.rpcs.inface.sdkapi.screenshot.request.NXPScreenshotCommitRequest
import com.callalin.core_ktx.core.utils.concurrent.NXPSerialTask
import com.callalin.core_ktx.service.FetchGtableCallback
import com.callalin.core_ktx.service.NXPService
import com.callalin.core_ktx.support.model.NXPUploadScreenshotInfo
import com.google.gson.Gson
import java.util.concurrent.TimeUnit.SECONDS
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NXPNetworkManagerTest {
    /**
     * An empty marker response: the test expects a body of "{}" to come back as an Ack.
     */
    class Ack : NXPResponse

    private val server = MockWebServer()

    @Before
    fun setUp() {
        NXToyCommonPreferenceController.getInstance().init(RuntimeEnvironment.getApplication())
        NXPApplicationConfigManager.getInstance().init(RuntimeEnvironment.getApplication())
        server.start()
        server.redirectSender()
    }

    @After
    fun tearDown() = server.close()

    /** Sends the request through the manager and waits, idling the main looper, for the callback's outcome. */
    private fun send(request: NXPRequest): Any {
        // Written by the callback and read by the polling loop. The callback is expected on the
        // main looper, which under Robolectric runs on the test thread.
        var outcome: Any? = null
        var thread: Thread? = null
        NXPNetworkManager.request(request, Ack::class.java, object : NXPNetworkCallback<Ack> {
            override fun onSuccess(response: Ack) { thread = Thread.currentThread(); outcome = response }
            override fun onFailure(nxpError: NXPError) { thread = Thread.currentThread(); outcome = nxpError }
        })
        // Waits up to 10 seconds. Each round runs whatever the manager has posted to the main
        // looper, then sleeps 10 ms to let the network thread progress. If no callback arrives,
        // outcome stays null and the !! below fails the test.
        val end = System.currentTimeMillis() + 10_000
        while (outcome == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Fails if the callback ran on the network thread instead of being delivered on the main
        // looper.
        assertSame(Looper.getMainLooper().thread, thread)
        return outcome!!
    }

    /**
     * One fixed commit request. The five values of the upload info are expected in the JSON body
     * beside the request's own four fields.
     */
    private fun screenshotCommit() = NXPScreenshotCommitRequest(
        "g1", "u1", "aos", "s1", "https://img/1.png", NXPUploadScreenshotInfo("image/png", "set1", "Title", "boss", "cave")
    )

    @Test
    fun aScreenshotCommitArrivesWithItsPathHeadersAndValues() {
        server.enqueue(MockResponse.Builder().body("{}").build())
        assertTrue(send(screenshotCommit()) is Ack)

        // takeRequest returns null after 5 seconds without a request, and the !! turns that into a
        // failure.
        val recorded = server.takeRequest(5, SECONDS)!!
        assertEquals("POST", recorded.method)
        assertEquals("/sdkapi/user-meta/screenshots/sdk/commit", recorded.url.encodedPath)
        assertTrue(recorded.headers["Authorization"]!!.startsWith("Bearer"))
        // The body is compared as a parsed map, so key order does not matter. gcid and world_id
        // are not passed to the request and are expected as empty strings.
        assertEquals(
            mapOf(
                "gid" to "g1", "user_id" to "u1", "platform_type" to "aos", "screenshot_id" to "s1",
                "image_url" to "https://img/1.png", "media_type" to "image/png", "set_id" to "set1",
                "set_title" to "Title", "situation" to "boss", "location" to "cave", "gcid" to "", "world_id" to ""
            ),
            Gson().fromJson(recorded.body!!.utf8(), Map::class.java)
        )
    }

    @Test
    fun failuresReachTheCallbackAsErrors() {
        // Two queued replies are served in order to the two sends below. The 404 should map to
        // UNKNOWN_ERROR, and the 200 with an unparsable body to PARSE_ERR1.
        server.enqueue(MockResponse.Builder().code(404).build())
        server.enqueue(MockResponse.Builder().body("not json").build())
        assertEquals(NXPErrorCode.UNKNOWN_ERROR.code, (send(screenshotCommit()) as NXPError).errorCode)
        assertEquals(NXPErrorCode.PARSE_ERR1.code, (send(screenshotCommit()) as NXPError).errorCode)

        // With the server closed, the rewritten URL points at a port nobody listens on. The
        // refused connection should come back as NETWORK_CONNECTION_LOST.
        server.close()
        assertEquals(NXPErrorCode.NETWORK_CONNECTION_LOST.code, (send(screenshotCommit()) as NXPError).errorCode)
    }

    @Test
    fun aSerialTaskWorksOffTheMainThreadAndDeliversOnIt() {
        val threads = mutableListOf<Thread>()
        val results = mutableListOf<String>()
        // results is also the callback object that dispatchResult receives, so delivered results
        // land straight in it.
        val task = object : NXPSerialTask<MutableList<String>, String>(results) {
            override fun startTask() {
                threads += Thread.currentThread()
                // onComplete is called from a third thread, so delivery cannot rely on the thread
                // that produced the result.
                Thread { onComplete("done") }.start()
            }

            override fun dispatchResult(callback: MutableList<String>, result: String) {
                threads += Thread.currentThread()
                callback += result
            }
        }
        // The task runs on its own thread, and join waits up to 5 seconds for run to return.
        // Idling the main looper afterwards runs whatever the task posted there.
        Thread(task).apply { start(); join(5000) }
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("done"), results)
        // threads[0] records where startTask ran, and threads[1] records where dispatchResult ran.
        assertNotSame(Looper.getMainLooper().thread, threads[0])
        assertSame(Looper.getMainLooper().thread, threads[1])
    }

    @Test
    fun fetchGtableCallbackStoresTheGtableAndForwardsBothOutcomes() {
        val forwarded = mutableListOf<Any>()
        val callback = FetchGtableCallback(object : NXPNetworkCallback<NXPGtableResponse> {
            override fun onSuccess(response: NXPGtableResponse) { forwarded += response }
            override fun onFailure(nxpError: NXPError) { forwarded += nxpError }
        })
        // A default-constructed gtable and a timeout error with no text are enough to tell the two
        // outcomes apart.
        val gtable = NXPGtableResponse()
        val error = NXPError(NXPErrorCode.NETWORK_TIMEOUT.code, null)

        callback.onSuccess(gtable)
        callback.onFailure(error)
        // A wrapper built with a null callback must still take a failure without throwing.
        FetchGtableCallback(null).onFailure(error)

        // getGtable is expected to return the very instance given to onSuccess; the later failure
        // does not clear it.
        assertSame(gtable, NXPService.getGtable())
        assertEquals(listOf(gtable, error), forwarded)
    }
}
