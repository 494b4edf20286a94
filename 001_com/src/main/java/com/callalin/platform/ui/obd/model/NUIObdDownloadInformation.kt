/*
 * The progress of a resource download: bytes and files done, out of the totals.
 */
package com.callalin.platform.ui.obd.model

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class NUIObdDownloadInformation(
    @SerializedName("downloaded_bytes") val downloadedBytes: Long,
    @SerializedName("total_bytes") val totalBytes: Long,
    @SerializedName("downloaded_file_count") val downloadedFileCount: Int,
    @SerializedName("total_file_count") val totalFileCount: Int
) {
    fun toJsonString(): String = Gson().toJson(this)
}
