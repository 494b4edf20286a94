/*
 * A file of the on-demand resources: whether it is there, its size, the SHA-1 of each
 * NUIObdManifestInfo.CHUNK_SIZE piece of it, and a whole rewrite that replaces it only once the
 * writing succeeded. getSystemPath gives the app's folders for the resources and the manifest.
 */
package com.callalin.platform.ui.obd.file

import android.content.Context
import com.callalin.platform.ui.obd.manifest.NUIObdManifestInfo
import java.io.File
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

class NUIObdFile(private val file: File) {
    enum class Path { RESOURCE, MANIFEST }

    constructor(path: String) : this(File(path))

    constructor(path: String, name: String, createDirectories: Boolean) : this(File(path, name)) {
        if (createDirectories) file.parentFile?.mkdirs()
    }

    fun exists(): Boolean = file.isFile

    fun length(): Long = file.length()

    /** The pieces' hashes in order; none for an empty file. */
    fun getObjectHashList(): List<String> {
        val hashes = mutableListOf<String>()
        val digest = MessageDigest.getInstance("SHA-1")
        val buffer = ByteArray(64 * 1024)
        var inPiece = 0L
        file.inputStream().use { input ->
            while (true) {
                val read = input.read(buffer, 0, minOf(buffer.size.toLong(), NUIObdManifestInfo.CHUNK_SIZE - inPiece).toInt())
                if (read < 0) break
                digest.update(buffer, 0, read)
                inPiece += read
                if (inPiece == NUIObdManifestInfo.CHUNK_SIZE) {
                    hashes += digest.digest().toHex()
                    inPiece = 0
                }
            }
        }
        if (inPiece > 0) hashes += digest.digest().toHex()
        return hashes
    }

    /** Writes the file anew into a temporary file beside it, which then takes its place. */
    fun overwrite(write: (OutputStream) -> Unit) {
        val temp = File(file.path + ".tmp")
        try {
            temp.outputStream().use(write)
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } finally {
            temp.delete()
        }
    }

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    companion object {
        fun getSystemPath(context: Context, path: Path): String =
            File(context.filesDir, "obd/" + path.name.lowercase()).path
    }
}
