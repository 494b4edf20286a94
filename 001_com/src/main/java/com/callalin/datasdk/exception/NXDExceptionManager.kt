/*
 * Stores SDK exceptions as JSON records appended to an app-private file, then sends and removes
 * them later. Uncaught crashes and failed-request errors both pass through writeException, which
 * adds time-sync, occurrence-time and uptime fields. postExceptionLogs reads the file back through
 * createExceptionLogs as chunks, sends them one at a time, and deletes the records that were sent.
 * LOCK serializes every file read, append and delete, and also guards currentExceptionCount.
 * Request-failure records are capped at EXCEPTION_LIMIT_COUNT until a successful post resets that
 * counter.
 */
package com.callalin.datasdk.exception

import android.os.Looper
import android.util.Log
import com.callalin.datasdk.core.NPAContextManager
import com.callalin.datasdk.core.NPALogInfo
import com.callalin.datasdk.core.NPALogSendWorker
import com.callalin.datasdk.core.NPATimeManager
import com.callalin.datasdk.feature.offline.NPAOfflineInfo
import com.callalin.datasdk.log.NXDExceptionLog
import com.callalin.datasdk.network.NPANetwork
import com.callalin.datasdk.network.NPAResponse
import com.callalin.datasdk.util.NXDConvertUtil
import com.callalin.datasdk.util.NXDEmptyUtil
import com.callalin.datasdk.util.NXDFileManager
import com.callalin.datasdk.util.NXDLogger
import com.callalin.datasdk.util.NXDStringUtil

object NXDExceptionManager {
    const val META_KEY_UNCAUGHT_EXCEPTION_ON = "com.callalin.platform.AnalyticsUncaughtExceptionOn"

    const val EXCEPTION_FILE_NAME = "nexonanalytics_exception.txt"
    const val EXCEPTION_FILE_PACKAGE_NAME = "/analytics_subdata/exception"
    const val EXCEPTION_SDKPLAYTIME_KEY = "sdkplaytime"
    const val EXCEPTION_OCCURREDTIME_KEY = "occurredtime"
    const val EXCEPTION_STACKTRACE_KEY = "stacktrace"
    const val EXCEPTION_MESSAGE_KEY = "exceptionmessage"
    const val EXCEPTION_TIMESYNC_KEY = "exceptiontimesync"

    const val EXCEPTION_LIMIT_COUNT = 10
    const val ERROR_BODY_MAX_LEN = 1024

    const val EXCEPTION_ARRAY_KEY = "crashdumps"

    /**
     * Set only inside the handler installed by registerUncaughtExceptionHandler.
     */
    var isOccurrenceUncaughtException = false
        private set
    /**
     * Counts request-failure records written since the last successful post; it is read and
     * changed only under LOCK.
     */
    private var currentExceptionCount = 0

    /**
     * Must be true before registerUncaughtExceptionHandler is called, or no handler is installed.
     */
    var isUncaughtExceptionOn = false

    private val LOCK = Any()

    /**
     * Copying the stack trace makes the wrapper report where e was thrown, not where it was
     * wrapped.
     */
    fun createDatabaseException(e: Exception): NXDDatabaseException = NXDDatabaseException(e.message).apply {
        stackTrace = e.stackTrace
    }

    /**
     * 파일에 저장된 예외 청크로 로그 생성
     *
     * - 앞에서부터 해석 가능한 청크까지만 로그로 만든다.
     */
    fun createExceptionLogs(): List<NXDExceptionLog>? {
        // A null read deletes the file, while an empty list returns null and leaves the file
        // alone.
        val contents = readException() ?: run {
            NXDLogger.i("createExceptionLogs(), missing or unreadable file. clear the file")
            clearException()
            return null
        }
        if (contents.isEmpty()) {
            NXDLogger.i("Exception Log is empty!")
            return null
        }

        // The sequence stops at the first chunk that fails to parse or is empty, and at the first
        // log whose createLogBody returns false. Only a leading run is returned, so chunks [ok,
        // bad, ok] give one log, and later chunks wait until earlier ones are deleted.
        val parsedChunks = contents
            .asSequence()
            .map(::parseExceptionChunk)
            .takeWhile { it != null }
            .mapNotNull { bodyMaps ->
                val log = NXDExceptionLog()
                // bodyMaps cannot be null here because the preceding takeWhile ends at the first
                // null.
                log.setExceptionInfo(bodyMaps!!)
                log
            }
            .takeWhile {
                it.createLogBody()
            }
            .toList()

        // An unusable first chunk is dropped so the chunks after it go out on the next post: its
        // records when it parses, else the whole file, as its record count cannot be read.
        if (parsedChunks.isEmpty()) {
            NXDLogger.e("createExceptionLogs(), unusable leading chunk. drop the chunk")
            parseExceptionChunk(contents.first())?.let { deleteExceptionMessage(it.size) } ?: clearException()
            return null
        }
        return parsedChunks
    }


    private fun parseExceptionChunk(chunk: String): List<Map<String, Any>>? {
        return try {
            // A null or empty result both become null, which ends the sequence in
            // createExceptionLogs.
            val bodyMaps = NXDConvertUtil.fromListJson(chunk)
            bodyMaps?.takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            NXDLogger.e("parseExceptionChunk(), $e, chunk:${chunk}")
            null
        }
    }

    fun writeUncaughtException(throwable: Throwable) {
        // Records the full stack trace plus the throwable's toString text.
        val stackTrace = Log.getStackTraceString(throwable)
        val exceptionInfo = mapOf(EXCEPTION_STACKTRACE_KEY to stackTrace, EXCEPTION_MESSAGE_KEY to throwable.toString())
        writeException(exceptionInfo)
    }

    fun writeRequestFailErrorException(errorMessage: String) {
        val exceptionInfo = mapOf(EXCEPTION_MESSAGE_KEY to errorMessage)
        writeException(exceptionInfo)
    }

    private fun writeException(exceptionData: Map<String, Any>) {
        val fileManager = NXDFileManager.getInstance()

        // Holding LOCK keeps concurrent appends and reads from interleaving with one another.
        synchronized(LOCK) {
            val exception = exceptionData.toMutableMap()

            // These fields are added after the copy, so they replace any same-named keys supplied
            // by the caller.
            exception[EXCEPTION_TIMESYNC_KEY] = NPATimeManager.getInstance().isTimeSync()
            exception[EXCEPTION_OCCURREDTIME_KEY] = getOccurredTime()
            exception[EXCEPTION_SDKPLAYTIME_KEY] = getSdkUpTime()
            exception["moduleVersion"] = "4.7.0"

            var exceptionMessage = NXDConvertUtil.convertMapToString(exception)
            NXDLogger.d("Exception Msg : $exceptionMessage")

            fileManager.writeAppendableFile(
                NPAContextManager.getInstance().getContext(),
                exceptionMessage,
                EXCEPTION_FILE_PACKAGE_NAME,
                EXCEPTION_FILE_NAME
            )

            NXDLogger.i("Writing Exception, Completed!")
        }
    }

    fun readException(): List<String>? {
        val fileManager = NXDFileManager.getInstance()
        synchronized(LOCK) {
            // A null result is what createExceptionLogs treats as a missing or unreadable file.
            return fileManager.readFileBySplitting(
                NPAContextManager.getInstance().getContext(), NXDFileManager.LIMIT_FILE_READ_SIZE.toLong(),
                "$EXCEPTION_FILE_PACKAGE_NAME/$EXCEPTION_FILE_NAME"
            )?.also {
                NXDLogger.d("Success Exception File Read !")
            }
        }
    }

    /**
     * For example, error "Send failed", status 500 and body "oops" give "Send failed. ErrorCode:
     * 500, ErrorBody:oops". The message then goes through the offline and count checks.
     */
    fun createErrorMessage(error: String, response: NPAResponse) {
        val truncatedBody = truncateErrorBody(response.getBody())
        val message = buildString {
            append(NXDStringUtil.formatWithUSLocale("%s. ErrorCode: %d", error, response.getStatusCode()))
            if (!NXDEmptyUtil.isNullOrEmpty(truncatedBody)) {
                append(NXDStringUtil.formatWithUSLocale(", ErrorBody:%s", truncatedBody))
            }
        }
        tryWriteRequestFailErrorException(message)
    }

    private fun truncateErrorBody(body: String?): String? {
        // A 1500-character body becomes its first 1024 characters plus "...(truncated)". Exactly
        // 1024 characters pass unchanged, and a null body leaves out the ErrorBody part.
        return if (body != null && body.length > ERROR_BODY_MAX_LEN) {
            body.substring(startIndex = 0, endIndex = ERROR_BODY_MAX_LEN) + "...(truncated)"
        } else {
            body
        }
    }

    /**
     * @return true if written successfully. false if not. not written if offline mode is on or the number of written exceeds the limit.
     */
    fun tryWriteRequestFailErrorException(errorMessage: String): Boolean {
        // This is checked before the lock, so an offline call does not use up any of the count.
        if (NPAOfflineInfo.getInstance().isOfflineModeOn()) {
            NXDLogger.i("tryWriteRequestFailErrorException(), Offline mode is turned on")
            return false
        }

        synchronized(LOCK) {
            // The check and the increment share one synchronized block, so concurrent callers
            // cannot pass the limit. After 10 writes, the 11th returns false until
            // postExceptionLogs resets the count.
            if (currentExceptionCount >= EXCEPTION_LIMIT_COUNT) {
                NXDLogger.i("tryWriteRequestFailErrorException(), The count exceeded the limit")
                return false
            }
            ++currentExceptionCount
            // writeException takes LOCK again; Kotlin's synchronized uses reentrant JVM monitors,
            // so this does not block.
            writeRequestFailErrorException(errorMessage)
        }

        NXDLogger.d("tryWriteRequestFailErrorException(), $errorMessage")
        return true
    }

    fun deleteExceptionMessage(exceptionCount: Int): Int {
        val fileManager = NXDFileManager.getInstance()
        synchronized(LOCK) {
            // postExceptionLogs passes the size of the sent log's crashdumps list; afterwards the
            // file is removed if it is left empty.
            val deleteCount =
                fileManager.deleteFileContent(
                    NPAContextManager.getInstance().getContext(),
                    "$EXCEPTION_FILE_PACKAGE_NAME/$EXCEPTION_FILE_NAME",
                    exceptionCount
                )
            NXDLogger.d("File Content Delete Count : $deleteCount")
            fileManager.deleteFileForZeroLength(
                NPAContextManager.getInstance().getContext(),
                "$EXCEPTION_FILE_PACKAGE_NAME/$EXCEPTION_FILE_NAME"
            )
            return deleteCount
        }
    }

    fun clearException(): Boolean {
        val fileManager = NXDFileManager.getInstance()
        synchronized(LOCK) {
            return fileManager.deleteFile(
                NPAContextManager.getInstance().getContext(),
                "$EXCEPTION_FILE_PACKAGE_NAME/$EXCEPTION_FILE_NAME"
            ).also {
                NXDLogger.d("File Delete Success : $it")
            }
        }
    }


    fun registerUncaughtExceptionHandler(thread: Thread) {
        // 메인 스레드에는 등록하지 않는다.
        if (thread == Looper.getMainLooper().thread) {
            NXDLogger.i("Fail Register Uncaught Exception Handler, thread name: ${thread.name}")
            return
        }

        if (!isUncaughtExceptionOn) {
            NXDLogger.i("Uncaught Exception Log is OFF, in registerUncaughtExceptionHandler")
            return
        }

        // The record is written before delegating, so it reaches the file before the previous
        // handler, if any, runs.
        val oldUncaughtExceptionHandler: Thread.UncaughtExceptionHandler? =
            thread.uncaughtExceptionHandler
        thread.uncaughtExceptionHandler =
            Thread.UncaughtExceptionHandler { _, throwable ->
                isOccurrenceUncaughtException = true
                writeUncaughtException(throwable)

                oldUncaughtExceptionHandler?.uncaughtException(thread, throwable)
            }
        NXDLogger.i("Set Register Uncaught Exception Handler, thread name: ${thread.name}")
    }

    /**
     * Uses the time manager's fixed current time, formatted as a time string.
     */
    private fun getOccurredTime() =
        NXDConvertUtil.convertToTimeString(NPATimeManager.getInstance().getFixedCurrentTime())

    /**
     * Uptime in seconds with three decimals: 12345 ms becomes "12.345".
     */
    private fun getSdkUpTime() =
        NXDStringUtil.formatWithUSLocale(
            "%.3f",
            NPATimeManager.getInstance().getCurrentUpTimestamp() / 1000.0
        )

    fun postExceptionLogs() {
        // null covers a missing file, an empty file and an unusable first chunk (then dropped).
        val logs = createExceptionLogs() ?: run {
            NXDLogger.i("The exception log does not exist.")
            return
        }
        // Logs are sent in order; a build or send failure returns at once, leaving that chunk and
        // the rest for the next call.
        for (log: NXDExceptionLog in logs) {
            if (!log.createLog()) {
                NXDLogger.e("postExceptionLogs(), failed to build a log. keep the chunk")
                return
            }

            val timeManager = NPATimeManager.getInstance()
            // 서버 시간 차이를 반영한 로그 시간
            val logTime = log.getCreateLogTime() + timeManager.getTimeDiff()
            val logInfoJson = log.getLog()
            logInfoJson["countryname"] = NPALogInfo.getInstance().getCountryName()
            logInfoJson["timesync"] = timeManager.isTimeSync()
            logInfoJson["createdate"] = NXDConvertUtil.convertToTimeString(logTime)
            val logContent = NXDConvertUtil.convertMapToString(log.getLog())

            val isSuccess = NPANetwork.getInstance().postNxLog(logContent, NPALogSendWorker.getDomain())
            if (!isSuccess) {
                NXDLogger.e("postExceptionLogs(), send failed. keep the chunk for retry")
                return
            }

            // A successful send reopens room for request-failure records.
            synchronized(LOCK) {
                // post 성공적 전송 - exception count 초기화
                currentExceptionCount = 0
            }

            // If crashdumps is missing or not a list, no records are deleted for this log.
            val deleteCount = (log.getLogBody().get(EXCEPTION_ARRAY_KEY) as? List<*>)?.size
            if (deleteCount != null) {
                deleteExceptionMessage(deleteCount)
            }
        }
    }
}
