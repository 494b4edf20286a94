/*
 * The server logger, always registered with NXPLogManager. It collects records only while sending
 * is on: each record becomes an NXPPlexLoggingRequest whose values are the record and the common
 * fields of NXPLogBaseData, and at every SEND_PERIOD the requests not sent yet go out one by one
 * through NXPNetworkManager. A request that fails stays for the next round; turning sending off
 * drops what is left. Records logged by the sending itself, such as a connection error, are not
 * collected, so an unreachable server does not feed its own queue.
 */
package com.callalin.core_ktx.core.log.logger

import com.callalin.core_ktx.core.log.NXPLogBaseData
import com.callalin.core_ktx.core.log.constant.NXPLogLevel
import com.callalin.core_ktx.core.log.model.NXPLogCategory
import com.callalin.core_ktx.core.log.model.NXPStackTraceInfo
import com.callalin.core_ktx.core.log.model.NXPToyLog
import com.callalin.core_ktx.core.networking.NXPNetworkManager
import com.callalin.core_ktx.core.networking.rpcs.log.NXPPlexLoggingRequest
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Serializes the runs of scheduleCoroutineAtFixedRate.
 */
internal val mutex = Mutex()

internal fun interface RunnableCoroutine {
    suspend fun run()
}

object NXPPlexLogger : NXPLogger {
    private const val SEND_PERIOD = 2000L

    private val instanceId = UUID.randomUUID().toString()
    private val requests = CopyOnWriteArrayList<NXPPlexLoggingRequest>()
    private val sending = ThreadLocal<Boolean>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile
    private var sendJob: Job? = null

    @Synchronized
    fun setSendToServer(sendToServer: Boolean) {
        if (sendToServer == (sendJob != null)) return
        if (sendToServer) {
            sendJob = scope.scheduleCoroutineAtFixedRate(SEND_PERIOD) { sendCollectedLogs() }
        } else {
            sendJob?.cancel()
            sendJob = null
            requests.clear()
        }
    }

    fun getInstanceID(): String = instanceId

    override fun addLog(
        logLevel: NXPLogLevel,
        category: NXPLogCategory,
        integrationTestCode: String,
        message: String,
        featureMap: Map<Any, Any>,
        stackTraceInfo: NXPStackTraceInfo
    ) {
        if (sendJob == null || sending.get() == true) return
        val toyLog = NXPToyLog(logLevel, category, integrationTestCode, message, featureMap, stackTraceInfo)
        requests.add(NXPPlexLoggingRequest(toyLog).apply { requestValues = toyLog.toRequestValues() })
    }

    private fun sendCollectedLogs() {
        sending.set(true)
        try {
            requests.forEach { request ->
                if (NXPNetworkManager.execute(request).isSuccess) request.isSentLog = true
            }
            requests.removeAll { it.isSentLog }
        } finally {
            sending.set(false)
        }
    }

    private fun NXPToyLog.toRequestValues(): Map<String, Any> = mapOf(
        "indexPatternKey" to NXPLogBaseData.plexIndexPatternKey,
        "instanceId" to instanceId,
        "logTime" to logTime,
        "logLevel" to logLevel.name,
        "category" to category.toString(),
        "integrationTestCode" to integrationTestCode,
        "message" to message,
        "features" to featureMap.entries.associate { (key, value) -> key.toString() to value.toString() },
        "className" to stackTraceInfo.className,
        "methodName" to stackTraceInfo.methodName,
        "lineNumber" to stackTraceInfo.lineNumber,
        "userAgent" to NXPLogBaseData.userAgent,
        "uuid" to NXPLogBaseData.uuid,
        "uuid2" to NXPLogBaseData.uuid2,
        "serviceId" to NXPLogBaseData.serviceId,
        "userId" to NXPLogBaseData.userId,
        "os" to NXPLogBaseData.os,
        "oe" to NXPLogBaseData.oe,
        "locale" to NXPLogBaseData.locale,
        "mk" to NXPLogBaseData.mk
    )
}

/*
 * Repeats an action at a fixed period inside the receiver scope until the returned job is
 * cancelled, with each run serialized under a shared lock.
 */
internal fun CoroutineScope.scheduleCoroutineAtFixedRate(period: Long, action: RunnableCoroutine): Job =
    launch {
        while (isActive) {
            // Each run is a child launch, so the next tick comes one period after the launch, not
            // after the action ends; runs that overlap wait on the lock.
            launch {
                try {
                    mutex.withLock {
                        action.run()
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the scope stops the child instead of being
                    // swallowed below.
                    throw e
                } catch (e: Throwable) {
                    // Errors from the action are ignored; cancellation is still propagated.
                }
            }
            delay(period)
        }
    }
