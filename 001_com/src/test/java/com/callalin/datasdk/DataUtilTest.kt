/*
 * Exercises the file, conversion and delivery helpers of the data SDK under Robolectric, with
 * files kept under the application's filesDir. The file tests chain appends, reads, chunked reads
 * and deletes on one file, so each step depends on what the step before left behind. Offline mode
 * is a shared singleton flag, and tearDown switches it off after every test.
 */
package com.callalin.datasdk

import android.content.Context
import com.callalin.datasdk.delivery.NXDDeliveryManager
import com.callalin.datasdk.feature.offline.NPAOfflineInfo
import com.callalin.datasdk.log.NXPLog
import com.callalin.datasdk.util.NXDConvertUtil
import com.callalin.datasdk.util.NXDFileManager
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataUtilTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val files = NXDFileManager.getInstance()

    @After
    fun tearDown() = NPAOfflineInfo.getInstance().setOfflineModeOn(false)

    @Test
    fun appendedEntriesAreReadWholeSplitIntoChunksAndDeletedFromTheFront() {
        // The next assert shows the stored form: each entry is followed by a newline, and every
        // entry after the first starts with a comma.
        listOf("{\"a\":1}", "{\"b\":2}", "{\"c\":3}").forEach { files.writeAppendableFile(context, it, "/logs", "ex.txt") }

        assertEquals("{\"a\":1}\n,{\"b\":2}\n,{\"c\":3}\n", files.readFileByEntire(context, "/logs/ex.txt"))
        // Chunks are JSON arrays of whole entries. A limit of 16 splits after the second entry,
        // while 1000 keeps all three in one array.
        assertEquals(listOf("[{\"a\":1},{\"b\":2}]", "[{\"c\":3}]"), files.readFileBySplitting(context, 16, "/logs/ex.txt"))
        assertEquals(listOf("[{\"a\":1},{\"b\":2},{\"c\":3}]"), files.readFileBySplitting(context, 1000, "/logs/ex.txt"))

        // Deleting 2 lines from the front reports 2. Asking for 5 when only one line remains
        // deletes that one and reports 1.
        assertEquals(2, files.deleteFileContent(context, "/logs/ex.txt", 2))
        assertEquals("{\"c\":3}\n", files.readFileByEntire(context, "/logs/ex.txt"))
        assertEquals(1, files.deleteFileContent(context, "/logs/ex.txt", 5))
        // The file can be removed once it is empty. Reading a removed file, or one never written,
        // gives null.
        assertTrue(files.deleteFileForZeroLength(context, "/logs/ex.txt"))
        assertNull(files.readFileBySplitting(context, 16, "/logs/ex.txt"))
        assertNull(files.readFileByEntire(context, "/logs/missing.txt"))
    }

    @Test
    fun writesStopAtTheSizeCap() {
        // Exactly LIMIT_FILE_WRITE_SIZE characters is accepted. The append that follows has no
        // room, so the file stays at the cap.
        val big = "x".repeat(NXDFileManager.LIMIT_FILE_WRITE_SIZE)
        assertTrue(files.writeFileByOverwrite(context, big, "/logs", "big.txt"))
        files.writeAppendableFile(context, "more", "/logs", "big.txt")
        assertEquals(NXDFileManager.LIMIT_FILE_WRITE_SIZE.toLong(), File(context.filesDir, "logs/big.txt").length())

        // One character over the cap is refused, and afterwards the file no longer exists, old
        // content included. An empty string is refused as well.
        assertFalse(files.writeFileByOverwrite(context, big + "x", "/logs", "big.txt"))
        assertFalse(File(context.filesDir, "logs/big.txt").exists())
        assertFalse(files.writeFileByOverwrite(context, "", "/logs", "big.txt"))
    }

    @Test
    fun nxlogSizesAreBlockRoundedAndFollowWritesOnlyInOfflineMode() {
        File(context.filesDir, "analytics_subdata/nxlog").mkdirs()
        // A 5000-byte file counts as 8192: sizes are rounded up to 4096-byte blocks, and 5000
        // bytes needs two of them.
        File(context.filesDir, "analytics_subdata/nxlog/a").writeText("x".repeat(5000))
        assertEquals(8192L, files.readFileSize(context))

        // While offline mode is off, writing a new file here does not change the reported size.
        files.writeFileByOverwrite(context, "online", "/analytics_subdata/nxlog", "b")
        assertEquals(8192L, files.readFileSize(context))

        NPAOfflineInfo.getInstance().setOfflineModeOn(true)
        // In offline mode the writes to c count, but the second write replaces the first instead
        // of adding to it. Only one 4096 block is added, so 8192 + 4096 = 12288.
        files.writeFileByOverwrite(context, "offline", "/analytics_subdata/nxlog", "c")
        files.writeFileByOverwrite(context, "offline, overwritten", "/analytics_subdata/nxlog", "c")
        assertEquals(12288L, files.readFileSize(context))
        // Deleting c takes its block off the reported size again.
        assertTrue(files.deleteFile(context, "/analytics_subdata/nxlog/c"))
        assertEquals(8192L, files.readFileSize(context))

        // The total also counts the nxlog database file: two bytes, rounded up to one 4096 block.
        context.getDatabasePath("nxlog").apply { parentFile!!.mkdirs() }.writeText("db")
        assertEquals(8192L + 4096L, files.loadTotalFileSize(context))
    }

    @Test
    fun conversionsRoundTrip() {
        // Insertion order is kept, and null values are written out rather than dropped.
        val json = NXDConvertUtil.convertMapToString(mapOf("n" to 1, "s" to "<a=b>", "none" to null, "list" to listOf(1, 2)))
        assertEquals("{\"n\":1,\"s\":\"<a=b>\",\"none\":null,\"list\":[1,2]}", json)
        val map = NXDConvertUtil.fromJson(json)!!
        assertEquals(listOf("n", "s", "none", "list"), map.keys.toList())
        assertEquals(1, NXDConvertUtil.convertToInt(map["n"]))
        // Numbers read back from JSON come out as doubles, so list holds 1.0 and 2.0. convertToInt
        // turns n back into 1.
        assertEquals(listOf(1.0, 2.0), map["list"])
        // An empty map converts to null, and broken JSON also parses to null.
        assertNull(NXDConvertUtil.convertMapToString(emptyMap<String, Any>()))
        assertNull(NXDConvertUtil.fromJson("{broken"))

        assertEquals("{\"a\":1}\n{\"b\":null}", NXDConvertUtil.convertJsonToNdjson(listOf(mapOf("a" to 1), mapOf("b" to null))))
        assertEquals("", NXDConvertUtil.convertJsonToNdjson(emptyList()))
        assertEquals(listOf(mapOf("a" to 1.0)), NXDConvertUtil.fromListJson("[{\"a\":1}]"))

        // Times are in UTC: 1000 ms is one second after the epoch, and parsing it back gives 1000.
        // An unparsable date gives 0.
        assertEquals("1970-01-01T00:00:01.000Z", NXDConvertUtil.convertToTimeString(1000))
        assertEquals("1970-01-01", NXDConvertUtil.convertToSimpleDateString(1000))
        assertEquals(1000L, NXDConvertUtil.convertToUnixTime("1970-01-01 00:00:01.000"))
        assertEquals(0L, NXDConvertUtil.convertToUnixTime("yesterday"))

        // Only a string that parses as JSON becomes a collection. A leading space or broken JSON
        // comes back as the same string.
        assertEquals(listOf(1.0), NXDConvertUtil.parseToMultiCollection("[1]"))
        assertEquals(" [1]", NXDConvertUtil.parseToMultiCollection(" [1]"))
        assertEquals("{bad", NXDConvertUtil.parseToMultiCollection("{bad"))
    }

    @Test
    fun deliveryHandsTheStampedLogToItsObserver() {
        val delivered = mutableListOf<String>()
        // This log is delivered before any observer is set, so nothing records it.
        NXDDeliveryManager.deliveryNXLog(1000, NXPLog(mutableMapOf("event" to "start")), true, -200, "KR")
        NXDDeliveryManager.observer = object : NXDDeliveryManager.Observer {
            override fun onDeliver(jsonString: String) { delivered += jsonString }
        }
        NXDDeliveryManager.deliveryNXLog(1000, NXPLog(mutableMapOf("event" to "start")), true, -200, "KR")
        NXDDeliveryManager.observer = null

        // createdate is the given 1000 ms shifted by -200, which gives 800 ms. timesync and
        // countryname are added after the log's own field.
        assertEquals(
            listOf("{\"event\":\"start\",\"timesync\":true,\"countryname\":\"KR\",\"createdate\":\"1970-01-01T00:00:00.800Z\"}"),
            delivered
        )
    }
}
