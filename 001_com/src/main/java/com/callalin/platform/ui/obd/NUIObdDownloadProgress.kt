/*
 * Forwards each progress update twice: as a JSON string to onProgress, then to
 * NUIObd.notifyDownloadProgress.
 */
package com.callalin.platform.ui.obd

import android.content.Context
import com.callalin.platform.ui.obd.model.NUIObdDownloadInformation

internal fun handleDownloadProgress(onProgress: (String) -> Unit, applicationContext: Context, progress: NUIObdDownloadInformation) {
    onProgress(progress.toJsonString())

    NUIObd.notifyDownloadProgress(applicationContext, progress)
}
