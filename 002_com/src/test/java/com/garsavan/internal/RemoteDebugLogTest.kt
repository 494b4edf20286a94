package com.garsavan.internal

import com.garsavan.internal.debug.AxiomDebugLogClient
import com.garsavan.internal.debug.RemoteDebugLogImpl
import com.garsavan.internal.debug.UserSampler
import java.io.IOException
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteDebugLogTest {
    /** Job 4: a sampled user's debug entries reach the log-ingest endpoint, with their fields and context. */
    @Test
    fun sampledUsersDebugEntriesAreSent() {
        val backend = startBackend()
        val pipeline = Pipeline(backend.baseUrl)
        val log = RemoteDebugLogImpl(
            pipeline.scope, AxiomDebugLogClient(backend.baseUrl, "garsavan-sdk", "test-token"), pipeline.repository,
            "demo-app", "user-1", "2.5.2", { false }, { 1234L },
        )
        log.error("events_send_exception", "Events send threw", IOException("reset"), mapOf("batchSize" to 10, "phase" to "request"))

        awaitTrue { backend.debugLogBatches().size == 1 }
        val entry = backend.debugLogBatches()[0].single().jsonObject
        assertEquals("error", entry["eventType"]!!.jsonPrimitive.content)
        assertEquals("events_send_exception", entry["code"]!!.jsonPrimitive.content)
        assertEquals("java.io.IOException", entry["error.type"]!!.jsonPrimitive.content)
        assertEquals("false", entry["isHoldout"]!!.jsonPrimitive.content)
        assertEquals("10", entry["batchSize"]!!.jsonPrimitive.content)
        assertEquals("user-1", entry["userId"]!!.jsonPrimitive.content)
        assertFalse(entry.containsKey("gaid"))
        backend.stop()
    }

    @Test
    fun samplingPicksAStableShareOfUsers() {
        val users = (1..10_000).map { "user-$it" }
        val sampled = users.count { UserSampler.isSampled(it, 1) }
        assertTrue("sampled $sampled of 10000", sampled in 50..150)
        assertEquals(users.filter { UserSampler.isSampled(it, 1) }, users.filter { UserSampler.isSampled(it, 1) })
        assertFalse(users.any { UserSampler.isSampled(it, 0) })
    }
}
