/*
 * Tests the event queue through test `Pipeline`s on an in-memory storage. The queue is persisted
 * as JSON under `event_queue` when the lifecycle pauses, and a new pipeline on the same storage
 * restores it. `setOnline` switches the network the pipeline sees. Sends go either to the local
 * backend or to a `MockEngine` with scripted statuses, and a `TestClock` drives the send interval
 * and the backoff. The tests cover offline hold and reconnect, restart, merging with a slow
 * restore, retry and drop after failures, and the queue's cap.
 */
package com.garsavan.internal

import com.garsavan.ads.internal.repository.logCustomEvent
import com.garsavan.internal.backend.model.BaseEvent
import com.garsavan.internal.backend.model.SdkInitializeAttemptEvent
import com.garsavan.internal.storage.InMemoryLocalStorage
import com.garsavan.internal.storage.LocalStorage
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpStatusCode
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventQueueTest {
    /**
     * Logs `count` custom events through the repository, blocking until each is queued.
     */
    private fun Pipeline.log(count: Int) = runBlocking { repeat(count) { logCustomEvent(repository, "levelCompleted", null) } }

    /**
     * Decodes the persisted queue, so the discriminator must match the writer's. An absent key
     * reads as an empty list.
     */
    private suspend fun stored(storage: InMemoryLocalStorage): List<BaseEvent> =
        Json { classDiscriminator = "_type" }.decodeFromString(ListSerializer(BaseEvent.serializer()), storage.get("event_queue", "[]"))

    /** Offline events wait and go out when the network returns; a restart sends what was persisted. */
    @Test
    fun offlineEventsAreSentOnReconnectAndAfterRestart() {
        val backend = startBackend()
        val storage = InMemoryLocalStorage()
        setOnline(false)
        val first = Pipeline(backend.baseUrl, storage)
        // Ten events would fill a batch, but offline nothing goes out.
        first.log(10)
        realSleep(300)
        assertEquals(0, backend.eventBatches().size)
        setOnline(true)
        // The network comes back, and the held ten go out as one batch.
        awaitTrue { backend.eventBatches().size == 1 }

        setOnline(false)
        first.log(3)
        // Pausing writes the queue to storage; the test waits for all three events to be there.
        first.lifecycle.pause()
        awaitTrue { runBlocking { stored(storage).size == 3 } }
        first.scope.cancel() // the process ends
        setOnline(true)
        // A new pipeline on the same storage restores the three events and sends them without any
        // new logging.
        Pipeline(backend.baseUrl, storage)
        awaitTrue { backend.eventBatches().size == 2 }
        // Counts the occurrences of a name by splitting on it: n occurrences give n + 1 parts.
        assertEquals(3, backend.eventBatches()[1]["events"].toString().split("\"levelCompleted\"").size - 1)
        backend.stop()
    }

    /** An event queued before the restore has read storage joins the persisted ones instead of replacing them. */
    @Test
    fun eventQueuedBeforeTheRestoreKeepsThePersistedOnes() {
        setOnline(false)
        val storage = InMemoryLocalStorage()
        val first = Pipeline("http://backend.test", storage).apply { log(3); lifecycle.pause() }
        awaitTrue { runBlocking { stored(storage).size == 3 } }
        first.scope.cancel() // the process ends; the next one reads storage slowly
        // Delegates everything to the same storage but delays only the queue's read by 300 ms, so
        // the event logged below is queued before the restore finishes.
        val slowRead = object : LocalStorage by storage {
            override suspend fun get(key: String, default: String): String {
                if (key == "event_queue") delay(300)
                return storage.get(key, default)
            }
        }
        val second = Pipeline("http://backend.test", slowRead)
        second.log(1)
        second.lifecycle.pause()
        realSleep(600)
        // 3 restored + 1 new = 4; a replace would leave 3 or 1.
        assertEquals(4, runBlocking { stored(storage).size })
    }

    @Test
    fun failedBatchIsRetriedAfterBackoffAndUndeliverableOneIsDropped() {
        setOnline(true)
        // The mock answers three requests in this order: 500, then 200, then 400.
        val statuses = ArrayDeque(listOf(HttpStatusCode.InternalServerError, HttpStatusCode.OK, HttpStatusCode.BadRequest))
        val requests = AtomicInteger()
        val engine = MockEngine { requests.incrementAndGet(); respond("{}", statuses.removeFirst()) }
        val clock = TestClock()
        val storage = InMemoryLocalStorage()
        val pipeline = Pipeline("http://backend.test", storage, clock, engine)

        // Ten events fill a batch and trigger the first request, which gets the 500.
        pipeline.log(10)
        awaitTrue { requests.get() == 1 }
        // After a failure, neither a full queue nor the plain 10 s interval sends again: the backoff
        // (1-2 s after one failure) is added to it.
        clock.now += 10_500
        pipeline.log(1)
        realSleep(300)
        assertEquals(1, requests.get())
        // 10,500 + 1,501 = 12,001 ms since the failure, past the 10 s interval plus the largest 2
        // s backoff, so the next event triggers the retry.
        clock.now += 1_501
        pipeline.log(1)
        awaitTrue { requests.get() == 2 }

        // 400: the batch is dropped rather than sent again.
        clock.now += 12_001
        // A 12,001 ms step passes the next interval, so the third request goes out and gets the
        // 400.
        pipeline.log(1)
        awaitTrue { requests.get() == 3 }
        pipeline.lifecycle.pause()
        // After the pause nothing is left in storage, so the rejected batch was neither kept nor
        // sent again.
        awaitTrue { runBlocking { stored(storage).isEmpty() } }
        assertEquals(3, requests.get())
    }

    @Test
    fun queueEvictsTheOldestEventPastItsCap() {
        setOnline(false)
        val storage = InMemoryLocalStorage()
        val pipeline = Pipeline("http://backend.test", storage)
        // Queues 10,000 events offline, so nothing is sent, and keeps the first to check which one
        // was evicted.
        val first = runBlocking {
            (1..10_000).map { i ->
                SdkInitializeAttemptEvent("event-$i", "demo-app", i.toLong(), "user-1").also { pipeline.events.queueEvent(it) }
            }.first()
        }
        pipeline.lifecycle.pause()
        // The raw count is cheap to poll; the decoded queue is checked once.
        awaitTrue(30_000) { runBlocking { storage.get("event_queue", "") }.split("\"eventId\"").size - 1 == 9_999 }
        assertFalse(runBlocking { stored(storage) }.any { it.eventId == first.eventId })
    }
}
