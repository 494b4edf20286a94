/*
 * Checks that a store log sent through ToyLog carries the vendor held in NUIVendorHolder. The
 * fail-fast dispatcher answers any post with "{}", so no reply needs to be queued. The redirect
 * sends the log to the local server, where its JSON body is read back.
 */
package com.callalin.platform.ui

import com.callalin.core.android.NXPApplicationConfigManager
import com.callalin.core.preference.NXToyCommonPreferenceController
import com.callalin.core_ktx.core.log.ToyLog
import com.callalin.core_ktx.core.log.model.DefaultCategory
import com.callalin.core_ktx.redirectSender
import com.callalin.platform.ui.store.NUIStoreLog
import com.callalin.platform.ui.store.NUIStoreLog.StoreFeatureKey
import com.callalin.platform.ui.store.vendor.NUIVendorHolder
import com.google.gson.Gson
import java.util.concurrent.TimeUnit.SECONDS
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.QueueDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NUIStoreLogTest {
    private val server = MockWebServer()

    @After
    fun tearDown() {
        ToyLog.setSendToServer(false)
        server.close()
    }

    @Test
    fun storeLogsCarryTheVendorOverTheCallersFeatures() {
        NXToyCommonPreferenceController.getInstance().init(RuntimeEnvironment.getApplication())
        NXPApplicationConfigManager.getInstance().init(RuntimeEnvironment.getApplication())
        (server.dispatcher as QueueDispatcher).setFailFast(MockResponse.Builder().body("{}").build())
        server.start()
        server.redirectSender()
        // These holder values are expected to win over anything the caller passes under the same
        // keys.
        NUIVendorHolder.name = "galaxy"
        NUIVendorHolder.internalInfo = "v2"
        ToyLog.setSendToServer(true)

        NUIStoreLog.d(DefaultCategory.COMMON, "bought", mapOf(StoreFeatureKey.StoreTransaction to "t1", StoreFeatureKey.StoreVendorName to "caller"))

        val log = Gson().fromJson(server.takeRequest(10, SECONDS)!!.body!!.utf8(), Map::class.java)
        assertEquals("bought", log["message"])
        // The caller's storeVendorName "caller" is replaced by "galaxy". storeVendorInternalInfo
        // is added even though the caller never passed it.
        assertEquals(mapOf("storeTransaction" to "t1", "storeVendorName" to "galaxy", "storeVendorInternalInfo" to "v2"), log["features"])
    }
}
