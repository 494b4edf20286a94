/*
 * Exercises the on-demand resource download against a PlatformServer that serves a temporary
 * folder. In that folder, obd/game1 holds one common file, two files under maps and one under
 * sounds. setUp points NXPNetworkManager's OkHttp client at the server through an interceptor that
 * rewrites scheme, host and port, and that can replace any file response to simulate a failure.
 * check and download run checkResourceVersion and downloadResource to completion and collect their
 * callbacks, and later tests change a server file to make the local manifest stale. Delivered data
 * logs are parsed into nxLogs so their event types can be compared.
 */
package com.callalin.platform.ui.obd

import android.app.NotificationManager
import android.content.Context
import com.callalin.core.android.NXPApplicationConfigManager
import com.callalin.core.preference.NXToyCommonPreferenceController
import com.callalin.core_ktx.core.NXPErrorCode
import com.callalin.core_ktx.core.extensions.base64DecodeStr
import com.callalin.core_ktx.core.extensions.base64EncodeStr
import com.callalin.core_ktx.core.networking.NXPNetworkManager
import com.callalin.datasdk.delivery.NXDDeliveryManager
import com.callalin.platform.ui.model.NUIError
import com.callalin.platform.ui.obd.file.NUIObdFile
import com.callalin.platform.ui.obd.manifest.NUIObdManifestInfo
import com.callalin.platform.ui.obd.worker.NUIObdDownloadSharedFlow
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.io.File
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import platformserver.PlatformServer

@RunWith(RobolectricTestRunner::class)
class NUIObdTest {
    /**
     * The folder is recreated for each test, and its root is the server's data directory.
     */
    @get:Rule
    val data = TemporaryFolder()

    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var server: HttpServer
    private lateinit var game: File
    /**
     * Each delivered JSON is parsed by Gson into a map, so numbers arrive as Double.
     */
    private val nxLogs = mutableListOf<Map<*, *>>()

    /**
     * Collects the downloadResource callbacks: progress maps, names in the order onDownloaded
     * fired, files and version from onSuccess, and the error from onError.
     */
    private class Outcome {
        val progress = mutableListOf<Map<*, *>>()
        val downloaded = mutableListOf<String>()
        var files: Map<String, String>? = null
        var version: String? = null
        var error: NUIError? = null
    }

    @Before
    fun setUp() {
        NXToyCommonPreferenceController.getInstance().init(context)
        NXPApplicationConfigManager.getInstance().init(context)
        // The folder name matches the NUIObd.applicationId set below, so requests for game1 find
        // these files.
        game = data.newFolder("obd", "game1")
        write("common.txt", "shared by all")
        write("maps/level1.bin", "level one")
        write("maps/level2.bin", "level two")
        write("sounds/bgm.ogg", "music")
        server = PlatformServer.start(0, data.root)
        // Must come after the server starts, because the interceptor reads the server's port.
        sendToServer()
        NUIObd.applicationId = "game1"
        NXDDeliveryManager.observer = object : NXDDeliveryManager.Observer {
            override fun onDeliver(jsonString: String) { nxLogs += Gson().fromJson(jsonString, Map::class.java) }
        }
    }

    @After
    fun tearDown() {
        NXDDeliveryManager.observer = null
        server.stop(0)
    }

    private fun write(path: String, text: String) = File(game, path).apply { parentFile!!.mkdirs() }.writeText(text)

    /** Sends the sender's requests to the stand-in; fileAnswer may change the answer of a file. */
    private fun sendToServer(fileAnswer: (String, Response) -> Response = { _, response -> response }) {
        // Every request, whatever its host, goes to the local server over http with the same path
        // and query. For paths containing /files/, the part after it, for example maps/level2.bin,
        // is handed to fileAnswer together with the real response.
        NXPNetworkManager.client = OkHttpClient.Builder().addInterceptor { chain ->
            val url = chain.request().url.newBuilder().scheme("http").host("127.0.0.1").port(server.address.port).build()
            val response = chain.proceed(chain.request().newBuilder().url(url).build())
            if ("/files/" in url.encodedPath) fileAnswer(url.encodedPath.substringAfter("/files/"), response) else response
        }.build()
    }

    private fun check(vararg groups: String): Triple<Int, Int, String> {
        var result: Triple<Int, Int, String>? = null
        // runBlocking returns only after checkResourceVersion finishes, and the callback stores
        // status, code and text. result!! throws if the callback was never called.
        runBlocking { checkResourceVersion(arrayOf(*groups), context) { status, code, text -> result = Triple(status, code, text) } }
        // first throws if the returned status matches no ResourceStatus entry.
        println("checkResourceVersion${groups.toList()}: ${NUIObd.ResourceStatus.entries.first { it.status == result!!.first }} $result")
        return result!!
    }

    /**
     * The scope passed to downloadResource belongs to coroutineScope, which waits for all its
     * children, so download returns only after the work launched there ends. withTimeout cancels
     * it after 30 s. onDownloaded also asserts that each reported path is a file.
     */
    private fun download(vararg groups: String) = Outcome().also { outcome ->
        runBlocking {
            withTimeout(30_000) {
                coroutineScope {
                    downloadResource(arrayOf(*groups), context, this,
                        onProgress = { outcome.progress += Gson().fromJson(it, Map::class.java) },
                        onDownloaded = { name, path -> outcome.downloaded += name; assertTrue(File(path).isFile) },
                        onError = { outcome.error = it },
                        onSuccess = { files, version -> outcome.files = files; outcome.version = version })
                }
            }
        }
        println("downloadResource${groups.toList()}: ${outcome.error ?: "version ${outcome.version}, files ${outcome.files?.keys}"}")
    }

    /**
     * Gives the on-device location of a downloaded resource: the RESOURCE system path plus its
     * relative name.
     */
    private fun placed(name: String) = File(NUIObdFile.getSystemPath(context, NUIObdFile.Path.RESOURCE), name)

    /**
     * Expected check results: the status with code 0 and empty text.
     */
    private val updateNeeded = Triple(NUIObd.ResourceStatus.UpdateNeeded.status, 0, "")
    private val latest = Triple(NUIObd.ResourceStatus.Latest.status, 0, "")

    @Test
    fun checkReportsUpdateNeededWithoutOrWithAnOlderManifestAndLatestWithTheCurrentOne() {
        // With no local manifest yet, an update is needed. After the group is downloaded it is the
        // latest, and editing one of its server files makes it stale again.
        assertEquals(updateNeeded, check("maps"))
        download("maps")
        assertEquals(latest, check("maps"))
        write("maps/level1.bin", "level one, second edition")
        assertEquals(updateNeeded, check("maps"))
    }

    @Test
    fun downloadPlacesTheGroupsFilesReportsProgressAndSavesTheManifest() {
        // The progress is not kept for a late listener: each file waits until the progress has one.
        val progress = NUIObdDownloadSharedFlow::class.java.getDeclaredField("_onProgress").apply { isAccessible = true }.get(null) as MutableSharedFlow<*>
        // The check runs inside the interceptor, on the thread fetching the file. It polls the
        // subscriber count of the flow read above every 10 ms and gives up after 10 s.
        sendToServer { _, response ->
            val end = System.currentTimeMillis() + 10_000
            while (progress.subscriptionCount.value == 0 && System.currentTimeMillis() < end) Thread.sleep(10)
            response
        }
        val outcome = download("maps")

        assertNull(outcome.error)
        // common.txt comes with the maps group although it sits outside it, and sounds/bgm.ogg is
        // not fetched.
        val names = listOf("common.txt", "maps/level1.bin", "maps/level2.bin")
        assertEquals(names.associateWith { placed(it).path }, outcome.files)
        assertEquals(names, outcome.downloaded)
        assertEquals("level two", placed("maps/level2.bin").readText())
        assertFalse(placed("sounds/bgm.ogg").exists())
        assertTrue(outcome.progress.isNotEmpty())
        // The 31 bytes are the three files: "shared by all" 13, "level one" 9 and "level two" 9.
        // Gson yields the numbers as Double.
        outcome.progress.forEach { assertEquals(31.0, it["total_bytes"]); assertEquals(3.0, it["total_file_count"]) }
        // The downloaded byte counts must appear in non-decreasing order.
        assertEquals(outcome.progress.map { it["downloaded_bytes"] as Double }.sorted(), outcome.progress.map { it["downloaded_bytes"] })
        // The saved manifest's name is both the version given to onSuccess and the version
        // recorded for maps.
        val saved = NUIObd.getLocalManifest(context)
        assertEquals(saved.manifestName, outcome.version)
        assertEquals(saved.manifestName, saved.getSubGroupVersion("maps"))
        assertEquals(listOf("obd_download_complete"), nxLogs.map { it["type"] })
        // A successful download posts no notification.
        assertTrue(shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())

        // Only what changed is fetched again.
        write("maps/level1.bin", "level one, second edition")
        // The comparison is against the manifest saved by the first download, where common.txt and
        // level2.bin are unchanged.
        assertEquals(listOf("maps/level1.bin"), download("maps").downloaded)
        assertEquals("level one, second edition", placed("maps/level1.bin").readText())
    }

    @Test
    fun aFileWithTheWrongHashOrAFailedRequestFailsTheDownloadWithItsLog() {
        // The tampered body for level2.bin no longer matches the manifest hash. The original
        // response is closed once the new one is built.
        sendToServer { path, response ->
            if (path != "maps/level2.bin") response
            else response.newBuilder().body("level 2 tampered".toResponseBody()).build().also { response.close() }
        }
        val tampered = download("maps")
        assertEquals(NUIObdErrorCode.FileHashMismatch.code, tampered.error!!.code)
        assertNull(tampered.files)
        // common.txt was answered normally, yet it is not placed, and the check still reports that
        // an update is needed.
        assertFalse(placed("common.txt").exists())
        assertEquals(updateNeeded, check("maps"))

        // A 503 for common.txt is reported as TOYSERVER_INTERNAL_SERVER_ERROR.
        sendToServer { path, response ->
            if (path != "common.txt") response
            else response.newBuilder().code(503).build().also { response.close() }
        }
        assertEquals(NXPErrorCode.TOYSERVER_INTERNAL_SERVER_ERROR.code, download("maps").error!!.code)

        // Each failure logs obd_download_failure followed by obd_local_push. The error code in the
        // log is a Double after Gson.
        assertEquals(listOf("obd_download_failure", "obd_local_push", "obd_download_failure", "obd_local_push"), nxLogs.map { it["type"] })
        assertEquals(NUIObdErrorCode.FileHashMismatch.code.toDouble(), nxLogs[0]["error_code"])
        // After both failures exactly one notification is present, carrying the download failure
        // text.
        val notice = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(context.getString(com.callalin.platform.ui.R.string.npres_download_failure), notice.extras.getString("android.text"))
    }

    @Test
    fun aServerErrorIsReported() {
        // An id the server does not know gives status ERROR, UNKNOWN_ERROR and a non-empty text in
        // the check, and the same code from the download.
        NUIObd.applicationId = "no-such-game"
        val (status, code, text) = check("maps")
        assertEquals(NUIObd.ResourceStatus.ERROR.status, status)
        assertEquals(NXPErrorCode.UNKNOWN_ERROR.code, code)
        assertTrue(text.isNotEmpty())
        assertEquals(NXPErrorCode.UNKNOWN_ERROR.code, download("maps").error!!.code)
    }

    @Test
    fun aChangeElsewhereOnlyAdvancesTheVersionsWhileAChangedCommonFileNeedsAnUpdate() {
        download("maps")
        write("sounds/bgm.ogg", "other music")
        // Changing only sounds leaves maps current: the check reports Latest, passes over the
        // unknown group, and moves the recorded maps version to the new manifest name.
        assertEquals(latest, check("maps", "no-such-group"))
        val advanced = NUIObd.getLocalManifest(context)
        assertEquals(advanced.manifestName, advanced.getSubGroupVersion("maps"))
        // sounds was never downloaded, so including it means an update is needed.
        assertEquals(updateNeeded, check("maps", "sounds"))

        write("common.txt", "shared, changed")
        // A changed common file makes maps need an update.
        assertEquals(updateNeeded, check("maps"))
    }

    @Test
    fun restoreTakesStockOfTheFilesInPlaceWithTheServersHashesAndSaveKeepsIt() {
        // The file is one byte over CHUNK_SIZE, so the manifest hashes it as two chunks, the
        // second holding a single byte. The byte values repeat every 256.
        File(game, "maps/big.bin").writeBytes(ByteArray(NUIObdManifestInfo.CHUNK_SIZE.toInt() + 1) { it.toByte() })
        // Only big.bin and common.txt are placed before restoring; level1.bin and level2.bin are
        // missing.
        placed("maps").mkdirs()
        File(game, "maps/big.bin").copyTo(placed("maps/big.bin"))
        File(game, "common.txt").copyTo(placed("common.txt"))
        val live = runBlocking {
            // The live manifest is fetched from the game information's setupFileUrl and
            // manifestName, and getOrThrow fails the test on any error.
            val info = NUIObd.getGameInformation(context, "game1", "", "").getOrThrow()
            NUIObd.getManifest(context, info.setupFileUrl, info.manifestName).getOrThrow()
        }
        val found = mutableMapOf<String, Boolean>()

        val local = NUIObdManifestInfo().apply { setSubGroupVersion("sounds", "v1") }
        // The callback gets each file key base64-encoded and whether the file is in the resource
        // path. Only the maps files and the common file are reported, so bgm.ogg gets no call.
        local.restoreManifest(context, live, arrayOf("maps"), { _, _, key, exists, _ -> found[key] = exists })

        val big = "maps/big.bin".base64EncodeStr()
        assertEquals(mapOf("common.txt" to true, "maps/big.bin" to true, "maps/level1.bin" to false, "maps/level2.bin" to false),
            found.mapKeys { it.key.base64DecodeStr() })
        // The local entry for big.bin equals the live entry, including both chunk hashes.
        assertEquals(live.getGroupFileEntry("maps", big), local.getGroupFileEntry("maps", big))
        assertEquals(2, local.getGroupFileEntry("maps", big)!!.objectHashList.size)
        assertTrue(local.exists("common.txt"))
        // restoreManifest also saves the manifest. The saved one is marked as created locally and
        // holds common.txt under the group "". It keeps the sounds v1 version set before the
        // restore, while maps gets no version.
        val restored = NUIObd.getLocalManifest(context)
        assertTrue(restored.isLocalCreated)
        assertEquals(local.getFileEntry("common.txt".base64EncodeStr()), restored.getFileEntry("", "common.txt".base64EncodeStr()))
        assertEquals(listOf(mapOf("group" to "sounds", "version" to "v1")), restored.convertSubGroupMapToList())
    }
}
