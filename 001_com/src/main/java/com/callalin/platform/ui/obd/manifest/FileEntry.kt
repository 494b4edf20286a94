/*
 * One file of a manifest: the SHA-1 of each CHUNK_SIZE piece of it by position ("0", "1", ...),
 * the packed objects it is made of (none here), its size (foso), its packed size (fos) and the
 * SHA-1 of its piece hashes joined (sha1Checksum). TotalSizes gives the bytes of the common files
 * and of each group.
 */
package com.callalin.platform.ui.obd.manifest

import com.google.gson.annotations.SerializedName
import java.security.MessageDigest

data class FileEntry(
    @SerializedName("object_hash_list") val objectHashList: Map<String, String> = emptyMap(),
    @SerializedName("packed_objects") val packedObjects: Map<String, String> = emptyMap(),
    @SerializedName("foso") val foso: Long = 0,
    @SerializedName("fos") val fos: Long = 0,
    @SerializedName("sha1_checksum") val sha1Checksum: String = ""
)

data class TotalSizes(
    @SerializedName("files") val files: Long = 0,
    @SerializedName("sub_groups") val subGroups: Map<String, Long> = emptyMap()
)

fun ByteArray.sha1HexString(): String =
    MessageDigest.getInstance("SHA-1").digest(this).joinToString("") { "%02x".format(it) }
