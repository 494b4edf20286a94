/*
 * The outcome of a resource download: the files placed (name to path) or the error, the time spent
 * fetching the files and the time spent checking and placing them, in milliseconds.
 */
package com.callalin.platform.ui.obd.model

import com.callalin.platform.ui.model.NUIError

data class NUIObdDownloadResult(
    val filesMap: Map<String, String>?,
    val error: NUIError?,
    val downloadDuration: Long,
    val resourcePatchDuration: Long
)
