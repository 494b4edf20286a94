package com.garsavan.internal.backend

import com.garsavan.internal.ApplicationLifecycleObserver
import com.garsavan.internal.backend.model.BaseEvent
import com.garsavan.internal.backend.model.EventsRequest
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.storage.LocalStorage
import com.garsavan.internal.util.GarsavanLogger

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.net.URLEncoder
import java.util.concurrent.CancellationException

import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Client for batching and sending events to the Garsavan events endpoint.
 * Handles debouncing, queuing, and timeout-based sending of events.
 *
 * A failed send keeps the events in the queue; the next trigger (a new event,
 * the pause flush, or reconnect) retries them. `failCount` is not a retry
 * counter; it is the input to `failTimeOffset`, which spaces out new
 * submission attempts after repeated failures.
 *
 * Mutex split: `queueMutex` guards the in-memory queue only and is held for
 * trivial map operations. JSON decode/encode runs outside it. `sendMutex`
 * serializes upload operations.
 */
internal class EventsApiClient(
    private val scope: CoroutineScope,
    private val apiKey: String,
    baseEndpoint: String,
    private val timeProvider: TimeProvider,
    applicationLifecycleObserver: ApplicationLifecycleObserver,
    engine: HttpClientEngine = OkHttp.create(),
    private val localStorage: LocalStorage? = null,
    private val connectivityMonitor: ConnectivityMonitor? = null,
    appId: String,
    sdkVersion: String,
    userId: String,
    private val remoteDebugLog: () -> RemoteDebugLog = { RemoteDebugLog.Noop },
) : BaseApiClient(engine, TimeoutConfig(60_000L, 60_000L, 120_000L)) {
    // Built once. The query values are trimmed and encoded at construction.
    private val url: String = buildIngestUrl(baseEndpoint, appId, sdkVersion, userId)

    @Volatile
    private var lastDispatchAttemptTime = timeProvider.currentTimeMillis()
    @Volatile
    private var failCount = 0

    private val random = Random.Default

    // Access order is on, so re-queuing an existing eventId moves it to the tail. The eldest entry
    // is the least recently written one, and the batch in sendEvents also takes from this end.
    private val eventQueue = object : LinkedHashMap<String, BaseEvent>(10_000, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, BaseEvent>?): Boolean {
            // This runs after the new entry is inserted, so size already counts it. Eviction
            // starts as soon as an insert makes size 10,000, which means at most 9,999 events stay
            // queued.
            return (size >= 10_000).also { shouldRemove ->
                if (shouldRemove) {
                    GarsavanLogger.warn("EventsApiClient", "Event queue size reached: $size/10000 - oldest event will be removed")
                    remoteDebugLog.invoke().error(
                        code = "events_queue_evicted",
                        message = "Event queue full; oldest event evicted",
                        context = mapOf("size" to size, "max" to 10_000),
                    )
                }
            }
        }
    }

    private val queueMutex = Mutex() // Guards eventQueue (in-memory only, held briefly)
    private val sendMutex = Mutex()  // Serializes sendEvents() calls
    @Volatile
    private var lastPersistTime = 0L
    private var pendingPersistJob: Job? = null
    // Completed once the restore has merged the stored queue (before its flush, whose sends
    // persist) or found none; persists wait for it, so an event queued at startup does not write
    // over the events saved by the previous run.
    private val restoreDone = Job()

    init {
        // Persist and flush the queue when the app is paused
        applicationLifecycleObserver.addOnPauseListener {
            scope.launch {
                // Any deferred write is dropped because an immediate persist follows.
                pendingPersistJob?.cancel()
                pendingPersistJob = null
                persistQueue()
                // With no connectivity monitor, the device is treated as online.
                if (connectivityMonitor == null || connectivityMonitor.isOnline()) {
                    flushEvents()
                } else {
                    GarsavanLogger.info("EventsApiClient", "App paused, offline — events persisted to disk")
                }
            }
        }

        // Restore persisted events from disk on init
        localStorage?.let { storage ->
            scope.launch {
                try {
                    val jsonStr = storage.get("event_queue", "")
                    if (jsonStr.isNotEmpty()) {
                        // Decode errors land in the catch below, and the persisted queue is left
                        // as it was.
                        val restoredEvents = persistenceJson.decodeFromString(ListSerializer(BaseEvent.serializer()), jsonStr)
                        queueMutex.withLock {
                            // Keyed by eventId, so a restored event overwrites any same-id event
                            // queued since startup.
                            restoredEvents.forEach { event -> eventQueue[event.eventId] = event }
                        }
                        restoreDone.complete()
                        GarsavanLogger.info("EventsApiClient", "Restored ${restoredEvents.size} persisted events")
                        // Send the restored events now instead of waiting for the next queued event
                        flushEvents(restoredEvents.size)
                    }
                } catch (e: Exception) {
                    GarsavanLogger.warn("EventsApiClient", "Failed to restore persisted events: ${e.message}")
                    remoteDebugLog.invoke().error(
                        code = "events_restore_failed",
                        message = "Failed to restore persisted events",
                        e = e,
                    )
                } finally {
                    restoreDone.complete()
                }
            }
        }

        // Trigger send on reconnection
        connectivityMonitor?.addOnConnectedListener {
            GarsavanLogger.info("EventsApiClient", "Network reconnected, triggering event send")
            // With failCount 0, failTimeOffset returns 0 and the count-based send trigger is
            // enabled again.
            failCount = 0 // Reset failCount on reconnect — fresh connectivity, fresh chance
            scope.launch {
                // This is non-blocking and sends a single batch; it is skipped if a send is
                // already running.
                sendEvents()
            }
        }
    }

    private suspend fun sendEvents(blocking: Boolean = false): Result<Boolean> {
        // Skip sending while offline; events stay queued.
        if (connectivityMonitor != null && !connectivityMonitor.isOnline()) {
            GarsavanLogger.debug("EventsApiClient", "Offline, skipping send. Events remain queued.")
            return Result.failure(Exception("Offline"))
        }

        // blocking=true for internal drain loops (restore, flushEvents) that must
        // wait for each batch to complete before continuing. blocking=false (default)
        // preserves skip-if-busy semantics for event-triggered sends in queueEvent().
        val acquired = if (blocking) { sendMutex.lock(); true } else { sendMutex.tryLock() }
        if (!acquired) {
            GarsavanLogger.debug("EventsApiClient", "Send already in progress, skipping this send operation.")
            // Reported as success because the send already running will pick up these queued
            // events.
            return Result.success(true)
        }

        try {
            // Set on every attempt, not just on success, so the interval check in queueEvent
            // measures time since the last try.
            lastDispatchAttemptTime = timeProvider.currentTimeMillis()

            // The batch is copied out under the lock so the upload runs without holding
            // queueMutex.
            val batch = queueMutex.withLock {
                eventQueue.values
                    .take(10)
            }

            // An empty queue resets failCount so backoff does not carry over to the next events.
            if (batch.isEmpty()) {
                GarsavanLogger.debug("EventsApiClient", "No events to send.")
                failCount = 0
                return Result.success(true)
            }

            try {
                val request = EventsRequest(batch)

                val response = client.post(url) {
                    contentType(contentType)
                    header("X-API-KEY", apiKey)
                    setBody(request)
                }

                // This check must come before isSuccess, so a permanent rejection drops the batch
                // instead of counting as a retryable failure.
                if (RetryClassifier.isUndeliverable(response.status.value)) {
                    dropUndeliverableBatch(batch, response)
                    return Result.success(true)
                }

                // On a retryable failure the batch stays queued and failCount grows, which widens
                // the next send interval.
                if (!response.status.isSuccess()) {
                    failCount += 1
                    GarsavanLogger.info("EventsApiClient", "Failed to send events: ${response.status}")
                    remoteDebugLog.invoke().error(
                        code = "events_send_http_error",
                        message = "Events send returned non-success status",
                        context = mapOf(
                            "status" to response.status.value,
                            "batchSize" to batch.size,
                            "failCount" to failCount,
                            "phase" to RequestPhase.REQUEST.wireValue,
                            "retryable" to RetryClassifier.isRetryable(response.status.value),
                        ),
                    )
                    return Result.failure(Exception("Failed to send events: ${response.status}"))
                }

                // Log queue size before removal for debugging
                val queueSizeBeforeRemoval = queueMutex.withLock { eventQueue.size }
                GarsavanLogger.info("EventsApiClient", "Events sent successfully. Queue size before removal: $queueSizeBeforeRemoval. Removing ${batch.size} events.")
                failCount = 0
                // Remove only the events we successfully sent (by their unique eventId)
                queueMutex.withLock {
                    // Removal is by eventId, so events queued during the upload stay. An event
                    // re-queued under the same eventId in that window is removed too.
                    batch.forEach { event -> eventQueue.remove(event.eventId) }
                }
                persistQueue()
                // Log queue size after removal for debugging
                val queueSizeAfterRemoval = queueMutex.withLock { eventQueue.size }
                GarsavanLogger.info("EventsApiClient", "Events removed. New queue size: $queueSizeAfterRemoval")
                return Result.success(true)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops and failCount is not bumped.
                throw e
            } catch (e: Exception) {
                failCount += 1
                handleApiException(e, "EventsApiClient")
                remoteDebugLog.invoke().error(
                    code = "events_send_exception",
                    message = "Events send threw",
                    e = e,
                    context = mapOf(
                        "batchSize" to batch.size,
                        "failCount" to failCount,
                        "phase" to RetryClassifier.phaseOf(e).wireValue,
                        "retryable" to RetryClassifier.isRetryable(e),
                    ),
                )
                return Result.failure(Exception("Failed to send events due to exception: ${e.message}", e))
            }
        } finally {
            // This is reached only after the lock was acquired. The offline return above exits
            // before locking.
            sendMutex.unlock()
        }
    }

    /**
     * Drops a batch the server will never accept. Keeping those events would
     * make every future flush send the same batch and receive the same rejection.
     *
     * This is destructive, so the response body is captured and shipped to the
     * remote debug log: once the batch is removed, those events have no other
     * way to explain what they were.
     */
    private suspend fun dropUndeliverableBatch(batch: List<BaseEvent>, response: HttpResponse) {
        queueMutex.withLock {
            batch.forEach { event -> eventQueue.remove(event.eventId) }
        }
        persistQueue()

        // A failure to read the body must not stop the drop or the log; it degrades to empty.
        val body = runCatching { response.bodyAsText() }.getOrDefault("").truncateForLog()

        GarsavanLogger.warn(
            "EventsApiClient",
            "Dropped ${batch.size} undeliverable event(s): HTTP ${response.status}. Body: $body",
        )
        remoteDebugLog.invoke().error(
            code = "events_batch_dropped",
            message = "Events batch dropped; server rejected it permanently",
            context = mapOf(
                "status" to response.status.value,
                "batchSize" to batch.size,
                "body" to body,
                "phase" to RequestPhase.REQUEST.wireValue,
                "retryable" to false,
            ),
        )
    }

    /**
     * Persist the current in-memory event queue to disk.
     * Called after enqueue and after successful network send.
     * Note: events that failed to send but remain in the queue are also persisted,
     * so they survive process death and will be retried on next startup.
     */
    private suspend fun persistQueue() {
        val storage = localStorage ?: return
        restoreDone.join()
        try {
            // The queue is snapshotted under the lock, and encoding plus the disk write happen
            // outside it.
            val events = queueMutex.withLock { eventQueue.values.toList() }
            val json = persistenceJson.encodeToString(ListSerializer(BaseEvent.serializer()), events)
            storage.put("event_queue", json)
            lastPersistTime = timeProvider.currentTimeMillis()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            GarsavanLogger.warn("EventsApiClient", "Failed to persist event queue: ${e.message}")
            remoteDebugLog.invoke().error(
                code = "events_persist_failed",
                message = "Failed to persist event queue",
                e = e,
            )
        }
    }

    /**
     * Debounce persistence: limit writes to once per second.
     * If called within 1s of last persist, schedules a deferred write.
     * If called after 1s, persists immediately.
     */
    private suspend fun debouncePersistQueue() {
        if (localStorage == null) return
        val now = timeProvider.currentTimeMillis()
        val elapsed = now - lastPersistTime

        // Example: last persist at 10,000 ms and now at 10,400 ms gives a deferred write after 600
        // ms.
        if (elapsed >= 1_000L) {
            // Enough time has passed, persist immediately
            pendingPersistJob?.cancel()
            pendingPersistJob = null
            persistQueue()
        } else if (pendingPersistJob == null || pendingPersistJob?.isActive != true) {
            // Schedule a deferred persist for the remaining window
            val delayMs = 1_000L - elapsed
            // Only one deferred write is scheduled at a time. It saves the queue as it is when the
            // delay ends.
            pendingPersistJob = scope.launch {
                delay(delayMs)
                persistQueue()
            }
        }
        // else: a pending persist job is already scheduled, skip
    }

    internal suspend fun flushEvents(maxEvents: Int? = null) {
        GarsavanLogger.info("EventsApiClient", "Flushing events${maxEvents?.let { " (max $it)" } ?: ""}")
        var sentCount = 0
        while (true) {
            val eventsAvailable = queueMutex.withLock { eventQueue.isNotEmpty() }
            if (!eventsAvailable) break
            if (maxEvents != null && sentCount >= maxEvents) break

            val result = sendEvents(blocking = true)
            // Stop on failure or offline so a failing endpoint is not hit in a tight loop. The
            // events stay queued for the next trigger.
            if (result.isFailure) break

            // This counts batches of 10, not events actually sent. With maxEvents 25 the loop
            // makes at most three sends (sentCount 0, 10, 20) before stopping.
            sentCount += 10
        }
    }

    /**
     * Extra wait after failed requests, added to the batch interval before
     * another submission attempt. Grows exponentially with failCount and is
     * capped at 5 minutes.
     */
    private val failTimeOffset: Long
        get() {
            if (failCount == 0) return 0
            // Examples: failCount 1 gives 2,000 ms, 3 gives 8,000 ms, and 8 gives 256,000 ms. From
            // 9 onward the value is over 300,000 and is capped.
            val baseDelay = Math.pow(2.0, failCount.toDouble()).times(1000).toLong()
            val cappedDelay = baseDelay.coerceAtMost(300_000L)
            // Equal jitter: delay * (0.5 + random(0, 0.5))
            return (cappedDelay * (0.5 + (random.nextDouble() * 0.5))).toLong()
        }

    // Runs in the scope's context, so a cancelled scope also cancels this call.
    suspend fun queueEvent(event: BaseEvent): Result<Boolean> = withContext(scope.coroutineContext) {
        GarsavanLogger.debug("EventsApiClient", "Queuing event: $event")
        val queueSize = queueMutex.withLock {
            eventQueue[event.eventId] = event
            eventQueue.size
        }

        // Persist the queue to disk (debounced to once per second)
        debouncePersistQueue()
        // Timing control:
        // - batch when full enough (queueSize >= 10) and there was no fail
        //   since the last successful submit
        // - interval when the last request was long enough ago
        //   (taking failed attempts into account)
        val now = timeProvider.currentTimeMillis()
        val diff = now - lastDispatchAttemptTime
        // Each read of failTimeOffset draws new jitter. With failCount 2 the interval is somewhere
        // in 12–14 s, and the deferred log below reads a separate value.
        val allowedIntervalLeft = 10_000L + failTimeOffset
        // The count trigger applies only with no failures since the last success. After a failure,
        // sending waits for the widened interval.
        val shouldSend = (queueSize >= 10 && failCount == 0) || diff > allowedIntervalLeft

        if (!shouldSend) {
            if (queueSize > 0) {
                GarsavanLogger.debug(
                    "EventsApiClient",
                    "Send deferred: ${(allowedIntervalLeft - diff) / 1000}s remaining " +
                        "(queue=$queueSize, failCount=$failCount, backoff=${failTimeOffset / 1000}s)",
                )
            }
        } else {
            sendEvents()
        }

        Result.success(true)
    }

    companion object {
        private val persistenceJson = Json {
            ignoreUnknownKeys = true
            // Persisted data is written with this discriminator. Changing it would make existing
            // stored queues fail to decode on restore.
            classDiscriminator = "_type"
        }

        private fun String.truncateForLog(): String {
            if (length <= 200) return this
            return take(200) + "\u2026 ($length chars)"
        }

        internal fun buildIngestUrl(baseEndpoint: String, appId: String, sdkVersion: String, userId: String): String {
            // URL-encode a trimmed query value, using %20 for spaces
            fun enc(value: String): String = URLEncoder.encode(value.trim(), "UTF-8").replace("+", "%20")
            return "$baseEndpoint/ingest/v1/events?appId=${enc(appId)}&sdkVersion=${enc(sdkVersion)}&userId=${enc(userId)}&platform=android"
        }
    }

}
