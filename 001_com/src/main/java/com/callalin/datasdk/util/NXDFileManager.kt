/*
 * Reads, writes, splits and trims log files kept under the app's files directory, joining each
 * given path string directly onto filesDir's absolute path. writeAppendableFile stores one entry
 * per line, with every line after the first starting with a comma. readFileBySplitting can
 * therefore wrap runs of lines into bracketed, comma-joined chunks, and deleteFileContent can drop
 * leading lines and strip the comma from the new first line. The single instance keeps a running
 * block-rounded byte total for nxlog files, which readFileSize loads from disk once. After that,
 * overwrites and deletes adjust the total only while offline mode is on, and loadTotalFileSize
 * adds the database file's rounded size to it.
 */
package com.callalin.datasdk.util

import android.content.Context
import com.callalin.datasdk.feature.offline.NPAOfflineInfo
import java.io.BufferedInputStream
import java.io.BufferedWriter
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.IOException
import java.nio.charset.StandardCharsets

@Suppress("unused")
class NXDFileManager private constructor() {

    companion object {

        /**
         * Set lazily by getInstance; because that method is synchronized, every caller sees the
         * same single instance.
         */
        private var sharedInstance: NXDFileManager? = null

        const val LIMIT_FILE_READ_SIZE = 512 * 1024
        /**
         * Byte cap. Appends stop once the file is at or above it, and overwrites are refused when
         * the encoded message is larger than it.
         */
        const val LIMIT_FILE_WRITE_SIZE = 800 * 1024

        /**
         * Storage allocation unit; file sizes are rounded up to a multiple of it when disk usage
         * is counted.
         */
        const val BLOCK_SIZE = 4096
        private const val TEMP_FILE_SUFFIX = ".tmp"

        @Synchronized
        @JvmStatic
        fun getInstance(): NXDFileManager {
            // Creates and stores the instance on the first call only.
            return sharedInstance ?: NXDFileManager().apply {
                sharedInstance = this
            }
        }

        /**
         * nxlog 이하에 위치한 파일인지(NXDSDK 의 로그파일 디렉토리안에 위치하는지)의 여부를 반환한다.
         * nxlog 이하에 위치한 파일인지(NXDSDK 의 로그파일 디렉토리안에 위치하는지)의 여부를 확인하여 nxlog안에 위치한 경우 true를 반환한다.
         *
         * @param fileName 파일의 이름
         * @return nxlog 이하에 위치하면 true, 불포함일 경우 false
         */
        private fun isUnderLogFileDirectory(fileName: String?): Boolean {
            // A null name yields false. This is a plain prefix test on the path relative to
            // filesDir, so the path must start with the leading slash to match.
            return fileName?.startsWith("/analytics_subdata/nxlog/") ?: false
        }

        /**
         * 실제 저장공간 점유 크기는 blockSize 단위의 배수
         * 0~4095면 -> 4096, 4096~8191이면 -> 8192
         *
         * @param length 원본 크기
         * @return blockSize 의 배수
         */
        private fun blockRoundedSize(length: Long): Long {
            // Ceiling division, then multiply. 5000 gives (5000+4095)/4096 = 2, so 8192; 1 gives
            // 4096; 0 gives 0.
            return ((length + BLOCK_SIZE - 1) / BLOCK_SIZE) * BLOCK_SIZE
        }

        @JvmStatic
        fun close(c: Closeable?) {
            // A null argument is ignored and an IOException from close is only logged, so this can
            // be called in cleanup paths without a surrounding try.
            if (c == null) {
                return
            }
            try {
                c.close()
            } catch (e: IOException) {
                NXDLogger.e("close : ${e.message}")
            }
        }
    }

    /**
     * Becomes true once readFileSize has scanned the nxlog directory; until then totalLogFileSize
     * holds no disk value.
     */
    private var firstLoadTotalLogFile = false
    /**
     * Block-rounded byte total for nxlog files. It is shared by readFileSize, addTotalLogFileSize
     * and removeTotalLogFileSize.
     */
    private var totalLogFileSize: Long = 0

    /**
     * Builds date_session_seq_nxlog under the US locale, so the %d sequence number is written with
     * ASCII digits; a null sessionId is formatted as the text null.
     */
    fun createNxLogFileName(seqNo: Long, sessionId: String?, logTime: Long): String {
        return NXDStringUtil.formatWithUSLocale(
            "%s_%s_%d_nxlog",
            NXDConvertUtil.convertToSimpleDateString(logTime),
            sessionId, seqNo
        )
    }

    fun writeAppendableFile(context: Context?, message: String?, packageName: String?, fileName: String?) {
        context ?: run {
            NXDLogger.e("NPAExceptionFileManager writeFile(), context is null")
            return
        }

        message ?: run {
            NXDLogger.e("NPAExceptionFileManager writeFile(), message is null")
            return
        }

        // packageName is concatenated straight onto filesDir's path, so it must begin with a
        // separator for the directory to sit inside filesDir.
        val dir = File(context.filesDir.absolutePath + packageName)
        if (!dir.exists()) {
            NXDLogger.d("NPAExceptionFileManager writeFile(), Directory is empty. so make directory!")
            dir.mkdirs()
        }
        val file = File("$dir/$fileName")
        // Captured before writing, so that the comma separator is added only when earlier entries
        // exist.
        val hasContent = file.exists() && file.length() > 0

        // Skip writing once the file reaches the write limit, keeping the existing logs
        if (hasContent && file.length() >= LIMIT_FILE_WRITE_SIZE) {
            NXDLogger.w("Exception file reached limit size(${file.length()}). Skip writing to preserve existing logs.")
            return
        }

        try {
            // BufferedWriter with append=true
            BufferedWriter(FileWriter(file, true)).use { writer ->
                if (hasContent) {
                    writer.append(",") // Separator from the previous entry
                }
                // Each entry ends with a newline, so one line is one record. After appending
                // {"a":1} and then {"b":2}, the file holds {"a":1} on the first line and ,{"b":2}
                // on the second.
                writer.append(message)
                writer.newLine()
            }
        } catch (e: Exception) {
            // Write errors are logged and swallowed; the caller receives no result either way.
            NXDLogger.e("Write File, $e")
        }
    }

    fun writeFileByOverwrite(context: Context?, message: String?, packageName: String?, fileName: String?): Boolean {
        context ?: run {
            NXDLogger.e("NPAExceptionFileManager writeFile(), context is null")
            return false
        }

        // A null or empty message writes nothing and returns false, leaving any existing file as
        // it was.
        if (message.isNullOrEmpty()) {
            return false
        }

        val dir = File(context.filesDir.absolutePath + packageName)
        if (!dir.exists()) {
            NXDLogger.d("NPAExceptionFileManager writeFile(), Directory is empty. so make directory!")
            dir.mkdirs()
        }
        val file = File("$dir/$fileName")
        // An existing nxlog file's rounded size leaves the total first, as the file is replaced or
        // deleted below (a missing file counts 0).
        if (NPAOfflineInfo.getInstance().isOfflineModeOn && isUnderLogFileDirectory("$packageName/$fileName")) {
            removeTotalLogFileSize(blockRoundedSize(file.length()))
        }
        // 용량 비교 전, 허용 용량보다 더 큰 용량의 메세지일 경우 입력하지 않는다.
        val messageData = message.toByteArray()
        // The size is measured in encoded bytes, so multibyte characters count for more than one.
        // A message over the cap also deletes any existing file at that path.
        val messageSize = messageData.size
        if (messageSize > LIMIT_FILE_WRITE_SIZE) {
            NXDLogger.e("message size($messageSize) more than limit byte size($LIMIT_FILE_WRITE_SIZE)")
            if (file.exists()) {
                file.delete()
            }
            return false
        }
        try {
            // Opens without append, so the whole file is replaced.
            FileWriter(file).use { fw ->
                fw.write(message)
            }
        } catch (e: Exception) {
            NXDLogger.e("Write File error, $e")
            // Removes the partial file, so a failed write leaves no truncated content behind.
            file.delete()
            return false
        }
        // The total changes only in offline mode and only for paths under
        // /analytics_subdata/nxlog/; the new file's rounded length is added.
        if (NPAOfflineInfo.getInstance().isOfflineModeOn) {
            if (isUnderLogFileDirectory("$packageName/$fileName")) {
                addTotalLogFileSize(blockRoundedSize(file.length()))
            }
        }
        return true
    }

    /**
     * 해당 파일 내용 byte[] 사이즈만큼 모두 읽음
     */
    fun readFileByEntire(context: Context?, fileName: String?): String? {
        context ?: run {
            NXDLogger.e("NPAExceptionFileManager readFile(), context is null")
            return null
        }

        val file = File(context.filesDir.absolutePath + fileName)
        if (!file.exists()) {
            NXDLogger.d("readFile, file not exists!")
            return null
        }

        // The buffer is sized to the length measured at this point. The loop keeps reading because
        // a single read can return fewer bytes than requested.
        val size = file.length().toInt()
        val bytes = ByteArray(size)
        var result: String? = null
        try {
            BufferedInputStream(FileInputStream(file)).use { bis ->
                var offset = 0
                while (offset < size) {
                    val read = bis.read(bytes, offset, size - offset)
                    // If the stream ends early, reading stops and only the bytes actually read are
                    // decoded.
                    if (read < 0) break
                    offset += read
                }
                result = String(bytes, 0, offset)
            }
        } catch (e: Exception) {
            // On error the result stays null, the same as for a missing file.
            NXDLogger.e("Read File, $e")
        }
        return result
    }

    /**
     * 해당 파일 내용을 먼저 읽고, 지정한 용량 이하로 나눔
     */
    fun readFileBySplitting(context: Context?, limitReadByte: Long, fileName: String?): MutableList<String>? {
        context ?: run {
            NXDLogger.e("NPAExceptionFileManager readFile(), context is null")
            return null
        }

        val file = File(context.filesDir.absolutePath + fileName)
        if (!file.exists()) {
            NXDLogger.d("file not exists!")
            return null
        }

        // Each chunk is a bracketed list: lines are concatenated, and their leading commas act as
        // the separators between entries.
        val responseDataList = mutableListOf<String>()
        // 초기값 설정
        var currentChunkByteSize: Long = 0 // 문자열 byte 사이즈 값
        val currentReadData = StringBuilder().apply {
            append("[")
        }

        try {
            // 지정한 용량 이하로 구분지어 리스트에 담음
            file.readLines().forEach { line ->
                if (line.isNotEmpty()) {
                    // UTF-8 byte length of the raw line, comma included. It is used only for the
                    // split decision.
                    val lineSize = line.toByteArray(StandardCharsets.UTF_8).size

                    // 1) 문자열이 기존값 + 현재문자열 이 전송 제한 용량을 넘는다면 다음 문자열을 만들기 위해 처리한다
                    val shouldStartNewChunk = currentReadData.length > 1 && currentChunkByteSize + lineSize >= limitReadByte
                    // A chunk is closed only if it already holds data beyond the opening bracket,
                    // so one line larger than limitReadByte still forms its own chunk. With limit
                    // 10, lines aaaaaa (6 bytes) and then ,bbbbb (6) give 6+6 = 12 >= 10. So
                    // [aaaaaa] is emitted, and bbbbb starts the next chunk with a counted size of
                    // 5.
                    if (shouldStartNewChunk) {
                        currentReadData.append("]")
                        responseDataList.add(currentReadData.toString())

                        currentReadData.setLength(0) // 현재 청크 데이터 초기화
                        currentReadData.append("[")
                        currentChunkByteSize = 0 // 현재 청크 데이터 길이 초기화
                    }

                    // 2) 처리
                    if (currentReadData.length == 1 && line[0] == ',') {
                        // The first line of a chunk drops its leading comma so the chunk never
                        // begins with a bare separator; the counted size then excludes that byte.
                        val removedComma = line.substring(1) // 콤마 제거
                        currentChunkByteSize += removedComma.toByteArray(StandardCharsets.UTF_8).size
                        currentReadData.append(removedComma)
                    } else {
                        // Later lines keep their comma, which separates them from the previous
                        // entry inside the brackets.
                        currentChunkByteSize += line.toByteArray(StandardCharsets.UTF_8).size
                        currentReadData.append(line)
                    }
                }
            }
        } catch (e: Exception) {
            // Any read failure discards the chunks built so far and returns null.
            NXDLogger.e("Read File, $e")
            return null
        }


        // 마지막 문자열 추가
        if (currentReadData.length > 1) {
            // An empty file, or one with only blank lines, yields an empty list rather than null.
            responseDataList.add(currentReadData.append("]").toString())
        }

        return responseDataList
    }

    /**
     * 파일에서 지정한 줄 만큼의 데이터를 파일에서 지워주는 메서드
     *  (만약 파일 내부의 컨텐츠가 10줄일때 exceptionCount = 5 일때, 1~5줄을 지움)
     */
    fun deleteFileContent(context: Context?, fileName: String?, exceptionCount: Int): Int {
        context ?: run {
            NXDLogger.e("NPAExceptionFileManager deleteFileContent(), context is null")
            return 0
        }

        val file = File(context.filesDir.absolutePath + fileName)
        if (!file.exists()) {
            NXDLogger.d("file not exists!")
            return 0
        }

        // Collects the lines to keep. Blank lines are dropped entirely and do not count toward
        // exceptionCount.
        val keep = StringBuilder()
        // Number of lines removed. It never exceeds exceptionCount, so a shorter file reports how
        // many non-blank lines it had.
        var deleted = 0
        try {
            // useLines는 파일을 한 줄씩 순차적으로 읽고, 끝나면 리더를 자동으로 닫음
            file.useLines {
                // Marks whether the first kept line has been handled. Only that line loses its
                // comma, so the rewritten file again starts with a bare entry, as
                // writeAppendableFile produces.
                var skipped = false
                it.forEach { line ->
                    // 비어 있는 행은 제외
                    if (line.isEmpty()) {
                        return@forEach
                    }

                    // 1) 지정된 줄 수만큼 건너뜀
                    if (deleted < exceptionCount) {
                        // Example: lines a, ,b and ,c with exceptionCount 1 remove a, keep b and
                        // ,c, and return 1.
                        deleted++
                        return@forEach
                    }

                    // 2) 첫번째 유효행에서만 쉼표 제거
                    var text = line
                    if (!skipped) {
                        if (text[0] == ',') text = text.substring(1)
                        skipped = true
                    }

                    // 3) 삽입
                    keep.append(text).append("\n")
                }
            }
        } catch (e: Exception) {
            NXDLogger.e("deleteFileContent() read failed, $e")
            // A read failure leaves the original untouched and reports zero lines removed.
            return 0
        }

        // 1.새 파일에 데이터를 쓰기 위한 임시 파일(.tmp)생성
        val tmpFile = File(file.absolutePath + TEMP_FILE_SUFFIX)

        // 2.임시파일에 남길 데이터 쓰기
        try {
            // Writing to a sibling .tmp file first means the original is never partly overwritten.
            FileWriter(tmpFile).use { fw ->
                fw.write(keep.toString())
            }
        } catch (e: Exception) {
            NXDLogger.e("deleteFileContent() write failed, $e")
            tmpFile.delete()
            return 0
        }

        // 3.원본 file을 tmpFile로 바꾼다(원자성 확보)
        if (!tmpFile.renameTo(file)) {
            // 교체 실패(파일 사용 중or권한문제 등) 원본 유지, tmp만 정리
            NXDLogger.e("deleteFileContent() replace failed. keep the original file")
            tmpFile.delete()
            return 0
        }

        // With exceptionCount 0 or less nothing is counted, but the file is still rewritten
        // without its blank lines and without the first line's leading comma.
        return deleted
    }

    /**
     * 해당 파일 크기가 0이면 삭제
     *
     * @param fileName 파일의 이름
     * @return 파일이 삭제되면 true, 파일이 없거나 파일 안에 내용이 들어있으면 false
     */
    fun deleteFileForZeroLength(context: Context?, fileName: String?): Boolean {
        context ?: run {
            NXDLogger.e("NPAExceptionFileManager deleteFileForZeroLength(), context is null")
            return false
        }

        val file = File(context.filesDir.absolutePath + fileName)
        return if (file.exists()) {
            // Returns the result of delete itself, so a zero-length file that cannot be removed
            // also yields false.
            if (file.length() == 0L) file.delete()
            else false
        } else {
            false
        }
    }

    /**
     * 해당 파일 삭제
     *
     * @param fileName 파일의 이름
     * @return 파일이 삭제되면 true, 파일이 없으면 false
     */
    fun deleteFile(context: Context?, fileName: String?): Boolean {
        context ?: run {
            NXDLogger.e("NPAExceptionFileManager deleteFile(), context is null")
            return false
        }

        val file = File(context.filesDir.absolutePath + fileName)
        if (!file.exists()) {
            NXDLogger.d("deleteFile, file not exists!")
            return false
        }

        // 파일 삭제 시 전체 파일 크기에서 삭제 파일 크기를 빼줌
        if (NPAOfflineInfo.getInstance().isOfflineModeOn) {
            if (isUnderLogFileDirectory(fileName)) {
                // The length must be read while the file still exists, which is why the
                // subtraction happens before delete.
                removeTotalLogFileSize(blockRoundedSize(file.length()))
            }
        }

        return file.delete()
    }

    /**
     * 파일 전체 용량 byte 반환(nxlog 하위의 모든 파일 크기, 처음 호출 시 디스크에서 계산)
     *
     * @return nxlog 사용량 (4096배수 단위)
     */
    @Synchronized
    fun readFileSize(context: Context?): Long {
        context ?: run {
            NXDLogger.e("NPAExceptionFileManager readFileSize(), context is null")
            return 0L
        }

        // The first call scans the directory. Later calls return the cached total, which then
        // changes only through the add and remove helpers.
        if (!firstLoadTotalLogFile) {
            val nxLogPath = context.filesDir.absolutePath + "//analytics_subdata/nxlog"
            totalLogFileSize = getDiskSize(File(nxLogPath))
            firstLoadTotalLogFile = true
        }
        return totalLogFileSize
    }

    /**
     * 이하 모든 로그 파일의 실제 디스크 점유 크기를 반환(디스크 그대로의 사이즈값 X, 실제 저장시 4096 배수 단위로 저장)
     *
     * @param folder 전체 바이트를 구해야 하는 파일
     * @return 디스크 점유크기 (배수 단위적용), nxlog 파일이면 nxlog사용량
     */
    private fun getDiskSize(folder: File): Long {
        var total: Long = 0

        // A path that is not a directory, or cannot be listed, contributes 0. Subdirectories are
        // summed recursively and each file is rounded up separately, so files of 1 and 5000 bytes
        // count as 4096 + 8192 = 12288.
        if (folder.isDirectory) {
            folder.listFiles()?.forEach { child ->
                total += when {
                    child.isDirectory -> {
                        getDiskSize(child)
                    }

                    else -> {
                        blockRoundedSize(child.length())
                    }
                }
            }
        }

        return total
    }

    /**
     * nxlog DB 파일 크기 구하기(4096 배수 단위)
     */
    fun readDBFileSize(context: Context?): Long {
        context ?: run {
            NXDLogger.e("NPAExceptionFileManager readDBFileSize(), context is null")
            return 0L
        }

        // Resolves the name in the app's databases directory; a missing file counts as 0.
        val file = context.getDatabasePath("nxlog")
        if (!file.exists()) return 0L

        return blockRoundedSize(file.length())
    }

    fun loadTotalFileSize(context: Context?): Long {
        // Adds the cached nxlog total to the database size, which is measured fresh on every call.
        return readFileSize(context) + readDBFileSize(context)
    }

    @Synchronized
    private fun addTotalLogFileSize(logFileSize: Long) {
        // Synchronized on the instance like readFileSize, so concurrent writes and deletes don't
        // lose updates to the shared total.
        totalLogFileSize += logFileSize
    }

    @Synchronized
    private fun removeTotalLogFileSize(logFileSize: Long) {
        totalLogFileSize -= logFileSize
    }
}
