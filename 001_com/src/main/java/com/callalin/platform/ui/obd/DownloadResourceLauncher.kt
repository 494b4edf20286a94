/*
 * Launches two coroutines on the caller's scope: one forwards values from NUIObdDownloadSharedFlow
 * through handleDownloadProgress, and the other runs handleDownloadEvents with the stored
 * callbacks, the game information and the progress job.
 */
package com.callalin.platform.ui.obd

import android.content.Context
import com.callalin.core_ktx.core.networking.rpcs.obd.response.NXPGetGameInformationResponse
import com.callalin.platform.ui.model.NUIError
import com.callalin.platform.ui.obd.worker.NUIObdDownloadSharedFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

class DownloadResourceLauncher(
    private val onProgress: (String) -> Unit,
    private val applicationContext: Context,
    private val onDownloaded: (String, String) -> Unit,
    private val errorCallbackWithPlexLog: (NUIError) -> Unit,
    private val onSuccess: (Map<String, String>, String) -> Unit,
    private val gameInformation: NXPGetGameInformationResponse
) {

    /**
     * Returns once both coroutines are launched without waiting for the download, so results
     * arrive only through the callbacks.
     */
    suspend fun run(scope: CoroutineScope) {

        // Progress collection runs alongside the download; its job is handed to the download coroutine.
        val progressJob = scope.launch(Dispatchers.Default) {
            NUIObdDownloadSharedFlow.onProgress
                .collectLatest { handleDownloadProgress(onProgress, applicationContext, it) }
        }
        // This launch comes after progressJob exists so that the job can be passed to the
        // download.
        scope.launch(Dispatchers.Default) {
            handleDownloadEvents(
                onDownloaded = onDownloaded,
                progressJob = progressJob,
                applicationContext = applicationContext,
                errorCallbackWithPlexLog = errorCallbackWithPlexLog,
                onSuccess = onSuccess,
                gameInformation = gameInformation,
            )
        }
    }
}
