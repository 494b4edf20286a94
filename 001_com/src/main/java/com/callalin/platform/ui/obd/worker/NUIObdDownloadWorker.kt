/*
 * Downloads the files that the local manifest lacks or holds in another version: the common files
 * and those of each requested group that the live manifest has. The first download takes stock
 * of the files already in place (restoreManifest). Each file is fetched into a part file beside
 * its place, its bytes reported as progress; once all are fetched, each one's hashes are checked
 * against the live manifest, and only when all match do they take their places and enter the
 * local manifest, which is saved with the manifest name and the groups stamped with it. The
 * outcome goes out through NUIObdDownloadSharedFlow: a Downloaded event per file placed, and one
 * Result with the time spent fetching and the time spent checking and placing.
 */
package com.callalin.platform.ui.obd.worker

import android.content.Context
import com.callalin.core_ktx.core.extensions.base64DecodeStr
import com.callalin.core_ktx.core.networking.NXPError
import com.callalin.core_ktx.core.networking.NXPNetworkManager
import com.callalin.core_ktx.core.networking.createConnectionError
import com.callalin.core_ktx.core.networking.getErrorCodeByHttpStatus
import com.callalin.core_ktx.core.networking.interfaces.NXPResponse
import com.callalin.core_ktx.core.networking.rpcs.obd.response.NXPGetGameInformationResponse
import com.callalin.platform.ui.model.NUIError
import com.callalin.platform.ui.model.toUIError
import com.callalin.platform.ui.obd.NUIObd
import com.callalin.platform.ui.obd.NUIObdErrorCode
import com.callalin.platform.ui.obd.file.NUIObdFile
import com.callalin.platform.ui.obd.manifest.FileEntry
import com.callalin.platform.ui.obd.manifest.NUIObdManifestInfo
import com.callalin.platform.ui.obd.model.NUIObdDownloadInformation
import com.callalin.platform.ui.obd.model.NUIObdDownloadResult
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import okhttp3.Request

internal object NUIObdDownloadWorker {
    private class Target(val group: String, val key: String, val entry: FileEntry, resourcePath: String) {
        val name = key.base64DecodeStr()
        val file = File(resourcePath, name)
        val part = File(resourcePath, "$name.part")
    }

    fun download(applicationContext: Context, groups: Array<String>, gameInformation: NXPGetGameInformationResponse, liveManifest: NUIObdManifestInfo) {
        val local = NUIObd.localManifest
        if (!local.isLocalCreated) local.restoreManifest(applicationContext, liveManifest, groups, { _, _, _, _, _ -> })
        val resourcePath = NUIObdFile.getSystemPath(applicationContext, NUIObdFile.Path.RESOURCE)
        val liveGroups = groups.filter { liveManifest.getSubGroupsKeys().contains(it) }
        val targets = (liveManifest.files.orEmpty().map { (key, entry) -> Target("", key, entry, resourcePath) } +
            liveGroups.flatMap { group -> liveManifest.subGroups!![group]!!.map { (key, entry) -> Target(group, key, entry, resourcePath) } })
            .filter { local.getFileEntry(it.group, it.key)?.sha1Checksum != it.entry.sha1Checksum || !it.file.isFile }
        NUIObd.downloadInformation = NUIObdDownloadInformation(0, targets.sumOf { it.entry.foso }, 0, targets.size)

        val filesMap = linkedMapOf<String, String>()
        val startTime = System.currentTimeMillis()
        var patchStartTime = -1L
        val error = try {
            targets.forEach { fetch("${gameInformation.setupFileUrl}/files/${encodePath(it.name)}", it.part) }
            patchStartTime = System.currentTimeMillis()
            val entries = targets.map { target ->
                var entry = FileEntry()
                local.createFileEntry(target.part.path) { entry = it }
                if (entry.sha1Checksum != target.entry.sha1Checksum) {
                    throw NXPError(NUIObdErrorCode.FileHashMismatch.code, "${target.name} does not match the manifest.",
                        "expected ${target.entry.sha1Checksum}, got ${entry.sha1Checksum}")
                }
                entry
            }
            targets.zip(entries).forEach { (target, entry) ->
                Files.move(target.part.toPath(), target.file.toPath(), StandardCopyOption.REPLACE_EXISTING)
                local.setFileEntry(target.group, target.key, entry)
                filesMap[target.name] = target.file.path
                NUIObdDownloadSharedFlow.emitDownloaded(target.name, target.file.path)
            }
            local.manifestName = gameInformation.manifestName
            local.setSubGroupsVersion(liveGroups.toSet(), gameInformation.manifestName)
            local.save(applicationContext)
            null
        } catch (e: NXPError) {
            e.toUIError()
        } catch (e: IOException) {
            NUIError(NUIObdErrorCode.FileWriteFailed.code, "The resources could not be written.", e.toString())
        } finally {
            targets.forEach { it.part.delete() }
        }
        val endTime = System.currentTimeMillis()
        if (patchStartTime < 0) patchStartTime = endTime
        NUIObdDownloadSharedFlow.emitResult(
            NUIObdDownloadResult(filesMap.takeIf { error == null }, error, patchStartTime - startTime, endTime - patchStartTime)
        )
    }

    /** Fetches the file into the part file, reporting each piece read, then the file, as progress. */
    private fun fetch(url: String, part: File) {
        try {
            NXPNetworkManager.client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw getErrorCodeByHttpStatus(response.code, NXPResponse::class.java)
                part.parentFile?.mkdirs()
                response.body.byteStream().use { input ->
                    part.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            NUIObdDownloadSharedFlow.emitProgress(read.toLong(), false)
                        }
                    }
                }
            }
        } catch (e: IOException) {
            throw createConnectionError(url, e)
        }
        NUIObdDownloadSharedFlow.emitProgress(0, true)
    }

    private fun encodePath(name: String) = name.split('/').joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }
}
