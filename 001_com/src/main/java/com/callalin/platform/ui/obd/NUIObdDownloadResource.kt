/*
 * Starts the download of the resources of the requested groups: fetches the game information and
 * the live manifest (reading the local one), then runs DownloadResourceLauncher, which reports the
 * progress, each file and the result, and has NUIObdDownloadWorker do the work on the same scope.
 * Every error goes through errorCallbackWithPlexLog, which writes the function-result log first.
 */
package com.callalin.platform.ui.obd

import android.content.Context
import com.callalin.core_ktx.core.networking.NXPError
import com.callalin.platform.ui.model.NUIError
import com.callalin.platform.ui.model.toUIError
import com.callalin.platform.ui.obd.log.NUIObdPlexLog
import com.callalin.platform.ui.obd.worker.NUIObdDownloadSharedFlow
import com.callalin.platform.ui.obd.worker.NUIObdDownloadWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun downloadResource(
    groups: Array<String>,
    applicationContext: Context,
    scope: CoroutineScope,
    onProgress: (String) -> Unit,
    onDownloaded: (String, String) -> Unit,
    onError: (NUIError) -> Unit,
    onSuccess: (Map<String, String>, String) -> Unit
) {
    val errorCallbackWithPlexLog: (NUIError) -> Unit = { error ->
        NUIObd.functionResultPlexLog(NUIObdPlexLog.PlexLogFunction.DownloadResource) { jsonObj ->
            jsonObj.put("error", NUIObdPlexLog.Error(error.code, error.message).toJsonObject())
        }
        onError(error)
    }

    val gameInfo = NUIObd.getGameInformation(applicationContext = applicationContext, applicationId = NUIObd.applicationId, environment = NUIObd.environment, webToken = NUIObd.webToken)
        .getOrElse { return errorCallbackWithPlexLog((it as NXPError).toUIError()) }
    NUIObd.getLocalManifest(applicationContext)
    val manifest = NUIObd.getManifest(applicationContext = applicationContext, manifestUrlString = gameInfo.setupFileUrl, manifestName = gameInfo.manifestName)
        .getOrElse { return errorCallbackWithPlexLog((it as NXPError).toUIError()) }

    NUIObdDownloadSharedFlow.initialize()
    DownloadResourceLauncher(onProgress, applicationContext, onDownloaded, errorCallbackWithPlexLog, onSuccess, gameInfo).run(scope)
    scope.launch(Dispatchers.IO) { NUIObdDownloadWorker.download(applicationContext, groups, gameInfo, manifest) }
}
