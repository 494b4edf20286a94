/*
 * Keeps a manifest of downloaded files, kept as a root map and per-group maps keyed by
 * base64-encoded file names, and writes it to disk as JSON. restoreManifest rebuilds the maps from
 * a live manifest by checking which of its files already exist under the resource path, hashing
 * each one through createFileEntry, and then saving. The getters and setters route by group name,
 * where an empty name means the root map. All save calls share one lock in the companion object,
 * so instances never write a manifest at the same moment.
 */
package com.callalin.platform.ui.obd.manifest

import android.content.Context
import com.google.gson.annotations.SerializedName
import com.callalin.core_ktx.core.extensions.base64DecodeStr
import com.callalin.core_ktx.core.extensions.base64EncodeStr
import com.callalin.core_ktx.core.utils.ExcludeFromDocs
import com.callalin.core_ktx.core.utils.NXPJsonUtil
import com.callalin.platform.ui.obd.file.NUIObdFile
import java.io.IOException
import java.io.OutputStreamWriter
import java.util.concurrent.ConcurrentHashMap

@ExcludeFromDocs
class NUIObdManifestInfo {
    @SerializedName("is_local_created")
    var isLocalCreated: Boolean = false

    @SerializedName("manifest_name")
    var manifestName : String = ""

    @SerializedName("chunk_size")
    var chunkSize: Long = 0

    @SerializedName("total_uncompressed_size")
    var totalUncompressedSize: Long = 0

    @SerializedName("total_compressed_size")
    var totalCompressedSize: Long = 0

    /**
     * Has no SerializedName, so Gson writes it under the property name "version".
     */
    var version: String = "1.0"

    @SerializedName("total_sizes")
    var totalSizes: TotalSizes? = null

    var files: ConcurrentHashMap<String, FileEntry>? = null

    @SerializedName("sub_groups")
    var subGroups: ConcurrentHashMap<String, ConcurrentHashMap<String, FileEntry>>? = null

    @SerializedName("sub_groups_version")
    val subGroupsVersion = mutableMapOf<String, String>()

    /**
     * Resets the whole root map but drops only the listed groups from subGroups and
     * subGroupsVersion, so a restore of group "a" leaves group "b" and its version untouched.
     */
    private fun initialize(groupNames: Array<String>) {
        isLocalCreated = false
        manifestName = ""
        subGroupsVersion.keys.removeAll(groupNames.toSet())

        chunkSize = 0
        totalUncompressedSize = 0
        totalCompressedSize = 0
        version = "1.0"
        totalSizes = null

        if (files == null) files = ConcurrentHashMap<String, FileEntry>()
        if (subGroups == null) subGroups =
            ConcurrentHashMap<String, ConcurrentHashMap<String, FileEntry>>()
        files!!.clear()
        subGroups!!.keys.removeAll(groupNames.toSet())

        return
    }


    // Create Local Manifest JSON File from Base Asset Resource
    fun restoreManifest(applicationContext : Context,
                        liveManifest: NUIObdManifestInfo,
                        groups: Array<String>,
                        onProgress : (Int, Int, String, Boolean, String) -> Unit,
                        onComplete : (() -> Unit)? = null) {

        initialize(groups)
        val systemPath =
            NUIObdFile.getSystemPath(applicationContext, NUIObdFile.Path.RESOURCE)
        var progressCount = 0
        // The total counts every root entry plus the entries of requested groups present in the
        // live manifest, whether or not the local file exists, so each entry raises progressCount
        // exactly once.
        var progressTotal = run {
            val filesCount = liveManifest.files?.size ?: 0
            val subGroupsCount =
                liveManifest.subGroups?.entries?.filter { groups.contains(it.key) }
                    ?.sumOf { it.value.size } ?: 0
            filesCount + subGroupsCount
        }

        liveManifest.files?.forEach { (file, fileInfo) ->
            val fileName = file.base64DecodeStr()
            val localFilePath = "${systemPath}/${fileName}"
            var success = NUIObdFile(localFilePath).exists()
            if(success) {
                createFileEntry("${systemPath}/${fileName}") { result ->
                    files?.put(file, result)
                    // Progress arguments are total, running count, encoded key, whether the file
                    // was found, and group name, which is empty for root files.
                    onProgress(progressTotal, ++progressCount, file, true, "")}
            }
            else {
                onProgress(progressTotal, ++progressCount, file, false, "")
            }
        }

        groups.forEach { groupName ->
            liveManifest.subGroups?.get(groupName)?.forEach { (file, fileInfo) ->
                val fileName = file.base64DecodeStr()
                val localFilePath = "${systemPath}/${fileName}"
                var success = NUIObdFile(localFilePath).exists()
                if(success) {
                    createFileEntry("${systemPath}/${fileName}") { result ->
                        subGroups?.getOrPut(groupName) { ConcurrentHashMap() }?.apply {
                            put(file, result)
                        }
                        onProgress(progressTotal, ++progressCount, file, true, groupName)
                    }
                }
                else {
                    onProgress(progressTotal, ++progressCount, file, false, groupName)
                }
            }
        }

        // Set before save so the written JSON records the manifest as locally created; onComplete
        // runs only after the write.
        isLocalCreated = true
        save(applicationContext)
        onComplete?.invoke()
    }


    fun save(applicationContext: Context) {
        save(NUIObdFile.getSystemPath(applicationContext, NUIObdFile.Path.MANIFEST), "localManifest")
    }


    fun save(path : String, fileName: String) {
        // The lock is shared by all instances, so concurrent saves to the same or different paths
        // run one after another.
        synchronized(saveLock) {
            NUIObdFile(path, fileName, true).overwrite { outputStream ->
                val writer = OutputStreamWriter(outputStream, Charsets.UTF_8)
                // A failed serialization throws inside overwrite instead of leaving the failure
                // silent.
                if (!NXPJsonUtil.toJson(this, writer)) {
                    throw IOException("Failed to serialize manifest to JSON: ${fileName}")
                }
                // The writer buffers, so without this flush the stream could be closed with the
                // JSON only partly written.
                writer.flush()
            }
        }
    }


    fun deleteFileEntry(encodingName: String) {
        files?.remove(encodingName)
        // Removes the key from the root map and from every group, because one encoded name may
        // appear in several places.
        subGroups?.values?.forEach { it.remove(encodingName) }
    }


    fun deleteSubGroup(groupName: String) {
        subGroups?.remove(groupName)
    }


    fun setFileEntry(groupName : String, encodingName: String, fileEntry: FileEntry) {
        // An empty group name selects the root map; any other name selects or creates that group.
        if(groupName.isEmpty()) {
            setFileEntry(encodingName, fileEntry)
            return
        }

        setGroupFileEntry(groupName, encodingName, fileEntry)
        return
    }


    fun setFileEntry(encodingName: String, fileEntry: FileEntry) {
        if(files == null) {
            files = ConcurrentHashMap<String, FileEntry>()
        }
        files?.put(encodingName, fileEntry)
        return
    }


    fun getFileEntry(groupName : String, encodingName: String) : FileEntry? {
        if(groupName.isEmpty()) {
            return getFileEntry(encodingName)
        }

        return getGroupFileEntry(groupName, encodingName)
    }


    fun getFileEntry(encodingName: String) : FileEntry? {
        return files?.get(encodingName)
    }


    fun getGroupFileEntry(groupName : String, encodingName: String) : FileEntry? {
        return subGroups?.get(groupName)?.get(encodingName)
    }


    fun setGroupFileEntry(groupName : String, encodingName: String, fileEntry: FileEntry) {
        if(subGroups == null) {
            subGroups = ConcurrentHashMap<String, ConcurrentHashMap<String, FileEntry>>()
        }

        // getOrPut adds the group map if absent, so setting the first entry of a new group needs
        // no separate step.
        subGroups?.getOrPut(groupName) { ConcurrentHashMap() }?.apply {
            put(encodingName, fileEntry)
        }
        return
    }


    fun getSubGroupsKeys(): Array<String> {
        return subGroups?.keys?.toTypedArray() ?: emptyArray()
    }


    fun exists(fileName: String) : Boolean {
        // Callers pass the plain name; it is encoded here to match the stored keys, and both the
        // root and all groups are searched.
        val fileName = fileName.base64EncodeStr()
        return files?.containsKey(fileName) == true || subGroups?.values?.any { it.containsKey(fileName) } == true
    }


    fun setSubGroupsVersion(groups: Set<String>, version: String) {
        groups.forEach { subGroupsVersion[it] = version }
    }


    fun setSubGroupVersion(groupName: String, version: String) {
        subGroupsVersion[groupName] = version
    }


    fun getSubGroupVersion(groupName: String): String? {
        return subGroupsVersion[groupName]
    }


    fun deleteSubGroupsVersion(group: String) {
        subGroupsVersion.remove(group)
    }


    fun convertSubGroupMapToList(): List<Map<String, String>> {
        // The manifest name is added as group "default"; being on the right of the plus, it
        // replaces any real group of that name. With versions {a: "2"} and name "m" the result is
        // [{group: a, version: 2}, {group: default, version: m}].
        val prefix = if (manifestName.isEmpty()) emptyMap() else mapOf("default" to manifestName)

        return (subGroupsVersion.toMap() + prefix).map { (group, version) ->
            mapOf("group" to group, "version" to version)
        }
    }


    fun createFileEntry(filePath: String, listener: ((FileEntry) -> Unit)? = null) {
        val file = NUIObdFile(filePath)
        val objectHashList = mutableMapOf<String, String>()
        // Hashes are keyed "0", "1", "2" by position; mutableMapOf keeps insertion order, so the
        // joined checksum input follows that order.
        file.getObjectHashList()
            .forEachIndexed { index, value -> objectHashList[index.toString()] = value }

        // Adds to the running total on every call, so restoring the same file twice counts its
        // length twice.
        totalUncompressedSize += file.length()

        // The listener is called right away on the calling thread, which lets restoreManifest
        // store each entry before moving on.
        listener?.invoke(
            FileEntry(
                objectHashList = objectHashList,
                packedObjects = emptyMap(),
                foso = file.length(),
                fos = 0,
                sha1Checksum = objectHashList.values.joinToString("").toByteArray(Charsets.UTF_8).sha1HexString()
            )
        )
    }


    companion object {
        private val saveLock = Any()
        /**
         * Equal to 33,554,432 bytes.
         */
        const val CHUNK_SIZE = 32 * 1024 * 1024L  // 32MB
    }
}
