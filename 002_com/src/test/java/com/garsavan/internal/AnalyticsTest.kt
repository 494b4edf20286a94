/*
 * Feeds `AnalyticsImpl` over a test `Pipeline` and checks what reaches the local backend. Seven
 * accepted calls, three rejected ones, two more custom events and one SDK event queued straight
 * into the repository make exactly ten events. Ten events fill one batch, so a single batch is
 * expected. It then checks how payloads are parsed and how the environment and advertising id are
 * placed in each event.
 */
package com.garsavan.internal

import com.garsavan.internal.backend.model.SdkInitializeAttemptEvent
import com.garsavan.string
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    /** The public analytics calls reach the backend stand-in in batches of ten, as the events writer writes them. */
    @Test
    fun analyticsEventsArePostedInBatchesOfTen() {
        val backend = startBackend()
        // The analytics object and the directly queued SDK event share the pipeline's scope and
        // repository, so they land in one queue.
        val pipeline = Pipeline(backend.baseUrl)
        val analytics = AnalyticsImpl(pipeline.scope, pipeline.repository)

        // Arguments: product, currency, amount, status, a null field, order id and a JSON payload
        // string.
        analytics.logPurchaseEvent("gems", "USD", 4.99, "success", null, "order-1", """{"pack":"small"}""")
        analytics.logSessionStartEvent(null)
        analytics.logInstallEvent("""{"campaign":"spring"}""")
        analytics.logImpressionEvent(0.02, "INTER", "MAX", "network-a", "menu", null)
        analytics.logCustomEvent("levelCompleted", """{"level":3,"tags":["a","b"]}""")
        analytics.logFullStateUpdateEvent("""{"coins":10}""")
        analytics.logPartialStateUpdateEvent("""{"coins":11}""")
        // Rejected by the payload rules, by the event name rule, and as unreadable state: none is sent.
        analytics.logCustomEvent("levelFailed", """{"detail":{"reason":"time"}}""")
        analytics.logCustomEvent("Level_Failed", null)
        analytics.logPartialStateUpdateEvent("coins=12")
        // These make nine accepted events; the SDK event below is the tenth, which fills a batch.
        analytics.logCustomEvent("shopOpened", null)
        analytics.logCustomEvent("shopClosed", null)
        runBlocking {
            val base = pipeline.repository.createBaseEventParams()
            // Queued through the repository instead of the analytics API, with the base params'
            // id, app, time and user.
            pipeline.repository.queueEvent(SdkInitializeAttemptEvent(base.eventId, base.appId, base.eventTime, base.userId))
        }

        // Ten events give one batch; `awaitTrue` waits for the background send.
        awaitTrue { backend.eventBatches().size == 1 }
        val events = backend.eventBatches()[0]["events"]!!.let { it as kotlinx.serialization.json.JsonArray }.map { it.jsonObject }
        // `associateBy` keeps one event per type, so the set check only holds because each type is
        // logged once. A custom event's type is its name, such as levelCompleted.
        val byType = events.associateBy { it.string("eventType") }
        println("Backend stand-in received ${events.size} events in one batch: ${byType.keys.joinToString()}")
        assertEquals(
            setOf("purchase", "sessionStart", "install", "impression", "levelCompleted", "fullStateUpdate",
                "partialStateUpdate", "shopOpened", "shopClosed", "sdkInitializeAttempt"),
            byType.keys,
        )
        val purchase = byType.getValue("purchase")
        assertEquals("USD", purchase.string("currencyCode"))
        // An exact match (delta 0.0): the amount is sent unchanged.
        assertEquals(4.99, purchase["totalAmount"]!!.jsonPrimitive.double, 0.0)
        // The payload, given as a JSON string, arrives as a nested object.
        assertEquals("small", purchase["customPayload"]!!.jsonObject.string("pack"))
        assertEquals("user-1", purchase.string("userId"))
        assertEquals(3, byType.getValue("levelCompleted")["customPayload"]!!.jsonObject["level"]!!.jsonPrimitive.int)
        // The later partial update (11) is sent, and the unreadable "coins=12" is not.
        assertEquals(11, byType.getValue("partialStateUpdate")["userStateAttributes"]!!.jsonObject["coins"]!!.jsonPrimitive.int)
        // The environment is flattened into each event; the advertising id only into the host's own events.
        assertNotNull(purchase.string("sessionId"))
        assertEquals("gaid-1", purchase.string("gaid"))
        assertFalse(byType.getValue("sdkInitializeAttempt").containsKey("gaid"))
        // The environment's keys sit at the top level, not under a nested object.
        assertFalse(purchase.containsKey("environmentAttributes"))
        backend.stop()
    }
}
