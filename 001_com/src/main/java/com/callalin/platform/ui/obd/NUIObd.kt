/*
 * The state and the server calls of the on-demand resources. The caller sets the game's
 * applicationId, environment and webToken; the game information comes from the SDK API server
 * (through NXPNetworkManager), the manifest from the folder that information names. The local
 * manifest is kept in localManifest once getLocalManifest has read it. Results are logged through
 * ToyLog, and the download shows its progress and its result as notifications.
 */
package com.callalin.platform.ui.obd

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.callalin.core.util.NXApplicationUtil
import com.callalin.core_ktx.core.log.ToyLog
import com.callalin.core_ktx.core.log.model.DefaultCategory
import com.callalin.core_ktx.core.networking.NXPNetworkManager
import com.callalin.core_ktx.core.networking.createParseError
import com.callalin.core_ktx.core.networking.interfaces.NXPRequest
import com.callalin.core_ktx.core.networking.interfaces.NXPResponse
import com.callalin.core_ktx.core.networking.rpcs.obd.request.NXPGetGameInformationRequest
import com.callalin.core_ktx.core.networking.rpcs.obd.request.NXPGetManifestRequest
import com.callalin.core_ktx.core.networking.rpcs.obd.response.NXPGetGameInformationResponse
import com.callalin.platform.ui.R
import com.callalin.platform.ui.obd.file.NUIObdFile
import com.callalin.platform.ui.obd.log.NUIObdPlexLog
import com.callalin.platform.ui.obd.manifest.FileEntry
import com.callalin.platform.ui.obd.manifest.NUIObdManifestInfo
import com.callalin.platform.ui.obd.model.NUIObdDownloadInformation
import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object NUIObd {
    private const val CHANNEL_ID = "nui_obd_download"
    /** The ongoing download's notification; handleDownloadEvents cancels it by this id. */
    internal const val PROGRESS_NOTIFICATION_ID = 202020
    private const val RESULT_NOTIFICATION_ID = 202021
    private val gson = Gson()

    var applicationId: String = ""
    var environment: String = ""
    var webToken: String = ""
    @Volatile
    var isApplicationFinishing: Boolean = false

    /** The totals of the running download. */
    @Volatile
    internal var downloadInformation = NUIObdDownloadInformation(0, 0, 0, 0)
    internal var localManifest = NUIObdManifestInfo()

    enum class ResourceStatus(val status: Int) { UpdateNeeded(0), Latest(1), ERROR(-1) }

    internal suspend fun getGameInformation(applicationContext: Context, applicationId: String, environment: String, webToken: String): Result<NXPGetGameInformationResponse> =
        request(NXPGetGameInformationRequest(applicationId, environment, webToken), NXPGetGameInformationResponse::class.java)

    internal suspend fun getManifest(applicationContext: Context, manifestUrlString: String, manifestName: String): Result<NUIObdManifestInfo> =
        request(NXPGetManifestRequest(manifestUrlString, manifestName), NUIObdManifestInfo::class.java)

    /** The answer read into the type, or the NXPError the request or the reading failed with. */
    private suspend fun <T> request(request: NXPRequest, type: Class<T>): Result<T> = withContext(Dispatchers.IO) {
        NXPNetworkManager.execute(request).mapCatching { body ->
            try {
                gson.fromJson(body, type) ?: throw JsonParseException("empty answer")
            } catch (e: JsonParseException) {
                throw createParseError(NXPResponse::class.java)
            }
        }
    }

    /** Reads the saved local manifest into localManifest; an empty one when none was saved. */
    internal fun getLocalManifest(applicationContext: Context): NUIObdManifestInfo {
        val file = File(NUIObdFile.getSystemPath(applicationContext, NUIObdFile.Path.MANIFEST), "localManifest")
        localManifest = if (file.isFile) file.reader().use { gson.fromJson(it, NUIObdManifestInfo::class.java) } else NUIObdManifestInfo()
        return localManifest
    }

    /** Whether any remote file is missing from the local ones or differs from its local entry. */
    internal fun isResourceUpdateNeeded(remoteFiles: Map<String, FileEntry>?, localFiles: Map<String, FileEntry>?): Boolean =
        remoteFiles.orEmpty().any { (name, entry) -> localFiles?.get(name)?.sha1Checksum != entry.sha1Checksum }

    internal fun functionResultPlexLog(function: NUIObdPlexLog.PlexLogFunction, fill: (JSONObject) -> Unit) {
        val jsonObj = JSONObject().put("function", function.name)
        fill(jsonObj)
        ToyLog.i(DefaultCategory.COMMON, "[OBD] $jsonObj")
    }

    internal fun notifyDownloadProgress(applicationContext: Context, progress: NUIObdDownloadInformation) {
        val percent = if (progress.totalBytes > 0) (progress.downloadedBytes * 100 / progress.totalBytes).toInt() else 0
        notify(applicationContext, PROGRESS_NOTIFICATION_ID, android.R.drawable.stat_sys_download) {
            setContentText("${progress.downloadedFileCount} / ${progress.totalFileCount}")
                .setProgress(100, percent, false)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
        }
    }

    internal fun notifyDownloadResult(applicationContext: Context, message: String) =
        notify(applicationContext, RESULT_NOTIFICATION_ID, android.R.drawable.stat_sys_download_done) {
            setContentText(message).setAutoCancel(true)
        }

    private fun notify(context: Context, id: Int, icon: Int, content: Notification.Builder.() -> Unit) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
                context.getString(R.string.npres_download_channel), NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(context, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(context)
        }
        manager.notify(id, builder.setSmallIcon(icon).setContentTitle(NXApplicationUtil.getApplicationName(context)).apply(content).build())
    }
}
