/*
 * Consumes download events until a result arrives, passing each downloaded file's name and path to
 * onDownloaded. On the result it stops the progress job, clears the ongoing notification and
 * reports the outcome. A failure goes to the error callback and a failure log, while a success
 * writes a result log, calls onSuccess and sends a completion log. A local notification with a
 * localized message is posted only when the application is not finishing and the download failed
 * or the app was in the background.
 */
package com.callalin.platform.ui.obd

import android.app.NotificationManager
import android.content.Context
import com.callalin.core.util.NXApplicationUtil
import com.callalin.core_ktx.core.networking.rpcs.obd.response.NXPGetGameInformationResponse
import com.callalin.platform.ui.R
import com.callalin.platform.ui.model.NUIError
import com.callalin.platform.ui.obd.log.NUIObdNXLog
import com.callalin.platform.ui.obd.log.NUIObdPlexLog
import com.callalin.platform.ui.obd.worker.NUIObdDownloadSharedFlow
import com.callalin.platform.ui.util.NUILocaleManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

internal suspend fun handleDownloadEvents(onDownloaded: (String, String) -> Unit, progressJob: Job, applicationContext: Context, errorCallbackWithPlexLog: (error: NUIError) -> Unit, onSuccess: (filesMap: Map<String, String>, resourceVersion: String) -> Unit, gameInformation: NXPGetGameInformationResponse) {
    var downloadResultEvent: NUIObdDownloadSharedFlow.DownloadEvent.Result? = null
    for (event in NUIObdDownloadSharedFlow.events) {
        when (event) {
            is NUIObdDownloadSharedFlow.DownloadEvent.Downloaded -> {
                onDownloaded(event.fileName, event.filePath)
            }
            is NUIObdDownloadSharedFlow.DownloadEvent.Result -> {
                // The progress job is cancelled and awaited before the notification with the same
                // id is cancelled below.
                progressJob.cancelAndJoin()
                downloadResultEvent = event
                break
            }
        }
    }

    // The event stream may end without a result event; nothing is reported then.
    val downloadResult = (downloadResultEvent ?: return).result
    // A null files map becomes an empty map, so onSuccess always receives a map.
    val filesMap = downloadResult.filesMap.orEmpty()
    val downloadError = downloadResult.error

    // The foreground state is sampled once at completion. It feeds both the completion log and the
    // notification decision below.
    val isForegroundAtComplete = NXApplicationUtil.isRunningForeground(applicationContext)

    val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    notificationManager.cancel(NUIObd.PROGRESS_NOTIFICATION_ID)

    val downloadResultMessage = if (downloadError != null) {
        errorCallbackWithPlexLog.invoke(downloadError)
        NUIObdNXLog.sendDownloadFailureLog(downloadError.code, NUIObdDownloadSharedFlow.downloadedBytes.get())

        NUILocaleManager.localizedContext(applicationContext).getString(R.string.npres_download_failure)
    } else {
        NUIObd.functionResultPlexLog(NUIObdPlexLog.PlexLogFunction.DownloadResource) { jsonObj ->
            jsonObj.put("downloaded_bytes", NUIObd.downloadInformation.totalBytes)
            jsonObj.put("download_duration", downloadResult.downloadDuration)
            jsonObj.put("patch_duration", downloadResult.resourcePatchDuration)
            jsonObj.put("resource_version", gameInformation.manifestName)
        }

        // onSuccess receives the manifest name, the resource version the result log above records
        // and checkResourceVersion compares.
        onSuccess.invoke(filesMap, gameInformation.manifestName)
        NUIObdNXLog.sendDownloadCompleteLog(applicationContext, NUIObdErrorCode.Success.code, NUIObdDownloadSharedFlow.downloadedBytes.get(), isForegroundAtComplete)

        NUILocaleManager.localizedContext(applicationContext).getString(R.string.npres_download_complete)
    }

    // Examples: a success in the foreground posts nothing, a success in the background posts the
    // completion message, and a failure always posts, unless the application is finishing.
    if (!NUIObd.isApplicationFinishing && (downloadError != null || !isForegroundAtComplete)) {
        val groupTitle = NXApplicationUtil.getApplicationName(applicationContext)
        NUIObdNXLog.sendLocalPushLog(groupTitle, downloadResultMessage)

        NUIObd.notifyDownloadResult(applicationContext, downloadResultMessage)
    }
}
