/*
 * Carries file-download progress and events from download workers to the UI. Progress goes out
 * through a shared flow. Per-file "downloaded" events and the final result go through a channel
 * that can be replaced. The call order is initialize first, then any number of emitProgress and
 * emitDownloaded calls, then emitResult, which shuts the gate so later progress and downloaded
 * calls do nothing until the next initialize. The byte and file counters are shared running totals
 * that every emitProgress call adds to.
 */
package com.callalin.platform.ui.obd.worker

import com.callalin.core_ktx.core.utils.ExcludeFromDocs
import com.callalin.platform.ui.obd.NUIObd
import com.callalin.platform.ui.obd.model.NUIObdDownloadInformation
import com.callalin.platform.ui.obd.model.NUIObdDownloadResult
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

@ExcludeFromDocs
internal object NUIObdDownloadSharedFlow {
    /**
     * With no replay and one extra buffer slot, a new subscriber gets no past progress. When the
     * slot is full, tryEmit drops the value instead of suspending.
     */
    private val _onProgress = MutableSharedFlow<NUIObdDownloadInformation>(0, 1)

    /**
     * To notify download progress;
     * UI should keep listening for this event from Initialize to Completed.
     * **/
    val onProgress: SharedFlow<NUIObdDownloadInformation> = _onProgress.asSharedFlow()

    sealed interface DownloadEvent {
        /**
         * Emitted when a file has been downloaded.
         *
         * @param fileName The name of the downloaded file.
         */
        data class Downloaded(val fileName: String, val filePath: String) : DownloadEvent

        /**
         * Emitted with the final download result; after it, no further progress
         * or downloaded events are emitted until the next initialize.
         *
         * @param result The final download result.
         */
        data class Result(val result: NUIObdDownloadResult) : DownloadEvent
    }

    // Channel is a single-consumer event queue — unlike SharedFlow, it does not replay to late collectors.
    // If a collector is attached after an event has already been sent,
    // under certain conditions (e.g., buffer=0 and no receiver at send time), the event is dropped.
    @Volatile
    private var _events = Channel<DownloadEvent>(Channel.UNLIMITED)
    /**
     * The getter reads the field on every call, so a channel reference taken before initialize
     * still points at the old channel.
     */
    val events: ReceiveChannel<DownloadEvent> get() = _events

    /**
     * These counters are atomic so that concurrent workers don't lose updates when they add to the
     * shared totals.
     */
    val downloadedBytes = AtomicLong(0L)
    val downloadedFileCount = AtomicInteger(0)
    private val isEmitAllowed = AtomicBoolean(true)

    /**
     * This swaps in a fresh unlimited channel and reopens the gate, so results from an earlier run
     * are not delivered to the new one.
     */
    fun initialize() {
        _events = Channel(Channel.UNLIMITED)
        downloadedBytes.set(0L)
        downloadedFileCount.set(0)
        isEmitAllowed.set(true)
    }

    /**
     * With 100 bytes counted so far and size 50, the reported total is 150. If incrementFileCount
     * is true and two files were counted, the count becomes 3.
     */
    fun emitProgress(size: Long, incrementFileCount: Boolean) {
        if (isEmitAllowed.get()) {
            _onProgress.tryEmit(
                NUIObdDownloadInformation(
                    downloadedBytes.addAndGet(size),
                    NUIObd.downloadInformation.totalBytes,
                    if (incrementFileCount) downloadedFileCount.incrementAndGet() else downloadedFileCount.get(),
                    NUIObd.downloadInformation.totalFileCount
                )
            )
        }
    }

    fun emitDownloaded(fileName: String, path: String) {
        if (isEmitAllowed.get()) {
            _events.trySend(DownloadEvent.Downloaded(fileName, path))
        }
    }

    /**
     * The result is sent whatever the gate's state, so calling this twice queues two results.
     */
    fun emitResult(downloadResult: NUIObdDownloadResult) {
        isEmitAllowed.set(false)
        _onProgress.resetReplayCache()
        _events.trySend(DownloadEvent.Result(downloadResult))
    }

}
