/*
 * Drives the community entry points through Robolectric against a local PlatformServer that serves
 * from ../stubs/data/platform, with the request sender redirected to it. Every listener of the
 * alarm and show calls appends one line to got, so each test checks order and content by comparing
 * strings. idleUntil advances the main looper in 600 ms steps while background requests finish,
 * and the dialog helpers then find the newest dialog and the WebView inside it. A session is set
 * before each test and cleared after it, so a test that removes it sees the sign-in failure.
 */
package com.callalin.platform.ui.community

import android.app.Activity
import android.app.Dialog
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.TextView
import com.callalin.core.android.NXPApplicationConfigManager
import com.callalin.core.preference.NXToyCommonPreferenceController
import com.callalin.core.requestpostman.constants.NXToyErrorCode
import com.callalin.core.requestpostman.constants.NXToyRequestTag
import com.callalin.core.requestpostman.result.NXToyResult
import com.callalin.core.session.NXToySession
import com.callalin.core.session.NXToySessionManager
import com.callalin.core_ktx.redirectSender
import com.callalin.platform.ui.R
import com.callalin.platform.ui.plate.model.CommunityFactory
import com.callalin.platform.ui.plate.model.NUIRecipe
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kr.co.callalin.mdev.android.web.NXPWebInfo
import kr.co.callalin.npaccount.community.NPCommunity
import kr.co.callalin.toy.android.ui.board.NPShowTodayDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import platformserver.PlatformServer

/** The community against the platform server stand-in (its communities.json), and the show-today page that leads to it. */
@RunWith(RobolectricTestRunner::class)
class CommunityTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh resumed activity and an
     * empty got.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private lateinit var server: HttpServer
    private val got = mutableListOf<String>()

    @Before
    fun setUp() {
        // Preferences and app config are initialised before any request is made. The session gives
        // requests a user and a token, and removing it later produces the auth failure.
        NXToyCommonPreferenceController.getInstance().init(activity)
        NXPApplicationConfigManager.getInstance().init(activity)
        NXToySessionManager.getInstance().setSession(NXToySession("user-1", "token-1"))
        // Port 0 lets the system choose a free port. The data directory is resolved against the
        // working directory of the test run.
        server = PlatformServer.start(0, File("../stubs/data/platform"))
        redirectSender("127.0.0.1", server.address.port)
    }

    @After
    fun tearDown() {
        NXToySessionManager.getInstance().setSession(null)
        server.stop(0)
    }

    /**
     * Each pass runs the main-thread tasks due within 600 ms of looper time and then checks the
     * condition. The 10 ms sleep lets network threads progress. The default condition returns
     * after one pass, and a condition still false after 10 s of wall time throws AssertionError.
     */
    private fun idleUntil(condition: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + 10_000
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
            if (condition()) return
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        throw AssertionError("timed out")
    }

    private fun window(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * Searches depth-first: the view itself if it is a WebView, else the first WebView found in
     * its children's subtrees in child order, or null.
     */
    private fun View.web(): WebView? = this as? WebView ?: (this as? ViewGroup)?.let { (0 until it.childCount).firstNotNullOfOrNull { i -> it.getChildAt(i).web() } }

    /**
     * Throws if no dialog is open or its window holds no WebView.
     */
    private fun web(): WebView = window().window!!.decorView.web()!!

    /**
     * Waits for the listener to add a line and returns it as "alarm <errorCode> <newRecordNum>". A
     * null id takes the overload without a community id. The cast throws if the result is not an
     * alarm info result.
     */
    private fun alarm(communityId: Long?): String {
        val before = got.size
        val listener = { result: NXToyResult -> got += "alarm ${result.errorCode} ${(result as kr.co.callalin.npaccount.board.result.NXPCommunityAlarmInfoResult).result.newRecordNum}"; Unit }
        if (communityId == null) NPCommunity.getCommunityAlarmInfo(activity, listener) else NPCommunity.getCommunityAlarmInfo(activity, communityId, listener)
        idleUntil { got.size > before }
        return got.last()
    }

    /**
     * The three listeners log the banner meta, the close screen name and tag, and the failure
     * code, text and tag.
     */
    private fun show(communityId: Long, meta: Map<String, String>) = NPCommunity.showCommunity(activity, communityId, meta,
        { got += "banner $it" }, { got += "close ${it.screenName} ${it.requestTag}" }, { got += "failed ${it.errorCode} ${it.errorText} ${it.requestTag}" })

    @Test
    fun communityOpensAtTheLinkedBoardReportsBannerAndCloseAndCountsTheVisit() {
        // Before the visit, community 7 reports three new records; after the visit and the close,
        // it reports zero.
        assertEquals("alarm 0 3", alarm(7))
        show(7, mapOf("link_type" to "BOARD_ID", "link_id" to "1"))
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // BOARD_ID with link_id 1 becomes the boardId query parameter.
        assertEquals("http://127.0.0.1:18601/community/7?boardId=1", shadowOf(web()).lastLoadedUrl)
        assertEquals("Launcher", window().requireViewById<TextView>(R.id.title).text)
        val meta = """{"link_type":"THREAD_ID","link_id":"21","community_id":"7"}"""
        // A hand-made main-frame request whose URL carries the meta JSON, URL-encoded, in the meta
        // parameter.
        val banner = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse("nxptoy://banner?meta=" + java.net.URLEncoder.encode(meta, "UTF-8"))
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders(): Map<String, String> = emptyMap()
        }
        // True means the client handled the banner URL itself. The banner listener then gets the
        // meta decoded back to the exact JSON.
        assertTrue(shadowOf(web()).webViewClient.shouldOverrideUrlLoading(web(), banner))
        window().requireViewById<View>(R.id.closeBtn).performClick()
        // Three lines are expected: the first alarm, the banner and the close.
        idleUntil { got.size == 3 }
        assertEquals(listOf("banner $meta", "close NUIWebDialog ${NXToyRequestTag.CloseWeb.value}"), got.drop(1))
        assertEquals("alarm 0 0", alarm(7))
        // Id 0 also reports zero; it goes through the overload with a community id, not the null
        // branch.
        assertEquals("alarm 0 0", alarm(0))
        println("NPCommunity reported $got")
        // THREAD_ID with an Int link_id 21 becomes threadId "21", and an Int community_id 7 stays
        // 7. HOME adds no link parameter, and the non-numeric community_id "x" gives 0.
        assertEquals(NUIRecipe.Community("T", mapOf("threadId" to "21"), 7, "c"), CommunityFactory.create("T", mapOf("link_type" to "THREAD_ID", "link_id" to 21, "community_id" to 7), "c"))
        assertEquals(NUIRecipe.Community("T", emptyMap(), 0, "c"), CommunityFactory.create("T", mapOf("link_type" to "HOME", "community_id" to "x"), "c"))
    }

    @Test
    fun failuresComeWithTheirClientCodesAndTheHomeOverloadOpensTheServicesCommunity() {
        // Thread 99 is unknown to the server, so only the failure listener fires, with
        // COMMUNITY_INVALID_PARAMETER and the ShowCommunity tag.
        show(7, mapOf("link_type" to "THREAD_ID", "link_id" to "99"))
        idleUntil { got.isNotEmpty() }
        // An unknown community's alarm reports error code 2 and zero records.
        assertEquals("alarm 2 0", alarm(99))
        // The overload without an id opens community 0. Its failure listener would add a line, but
        // none appears in the expected list.
        NPCommunity.showCommunity(activity, { }, { }, { got += "failed ${it.errorCode}" })
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("http://127.0.0.1:18601/community/0", shadowOf(web()).lastLoadedUrl)
        NXToySessionManager.getInstance().setSession(null)
        // No idling comes before the assertion, so this failure must be delivered within the call
        // itself.
        show(7, emptyMap())
        assertEquals(listOf(
            "failed ${NXToyErrorCode.COMMUNITY_INVALID_PARAMETER.code} No such community, board or thread. ${NXToyRequestTag.ShowCommunity.value}",
            "alarm 2 0",
            "failed ${NXToyErrorCode.TOYSERVER_AUTH_NOT_VALID.code} Your user information could not be read. Please sign in again. ${NXToyRequestTag.ShowCommunity.value}"
        ), got)
    }

    @Test
    fun showTodaySavesTheDayNotToShowAndItsCommunityLinkOpensTheThread() {
        val results = mutableListOf<NXToyResult>()
        // Inside apply the receiver is the dialog, so the qualifier makes the test's activity the
        // one passed to showDialog. The 3 given to newInstance reappears in the preference key
        // notShowDateForShowToday_3.
        fun showToday() = NPShowTodayDialog.newInstance(activity, NXPWebInfo("http://127.0.0.1:18601/page/today"), 3, true).apply {
            setResultListener { results += it }
            showDialog(this@CommunityTest.activity, NPShowTodayDialog.TAG)
        }
        showToday()
        idleUntil()
        // The goUrl is an encoded outer URL whose thread=21 and community=7 become threadId=21 on
        // community 7.
        assertTrue(shadowOf(web()).webViewClient.shouldOverrideUrlLoading(web(),
            "nxpToy://community?goUrl=" + java.net.URLEncoder.encode("https://community.example/view?thread=21&community=7", "UTF-8")))
        // The show-today dialog's WebView is also present, so this waits until the newest dialog
        // is the community one, detected by its WebView having loaded a /community/ URL.
        idleUntil { ShadowDialog.getLatestDialog().let { it.isShowing && it.window!!.decorView.web()?.let { w -> shadowOf(w).lastLoadedUrl.contains("/community/") } == true } }
        assertEquals("http://127.0.0.1:18601/community/7?threadId=21", shadowOf(web()).lastLoadedUrl)
        window().dismiss()
        idleUntil()

        // With the community window dismissed, the first dialog still showing is the show-today
        // one.
        val today = ShadowDialog.getShownDialogs().first { it.isShowing }
        // The click checks the box, closes the dialog and stores today's date as yyyyMMdd under
        // the key ending in 3. It also reports errorCode 0 with errorDetail "today" and the
        // ShowToday tag.
        today.requireViewById<View>(com.callalin.npaccount.R.id.dontShowTodayLayout).performClick()
        idleUntil { results.isNotEmpty() }
        assertTrue(today.requireViewById<CheckBox>(com.callalin.npaccount.R.id.dontShowTodayCheckBox).isChecked)
        assertFalse(today.isShowing)
        assertEquals(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE),
            NXToyCommonPreferenceController.getInstance().preference.getString("notShowDateForShowToday_3", null))
        assertEquals("NXToyResult{errorCode=0, errorText=, errorDetail=today, requestTag=${NXToyRequestTag.ShowToday.value}}", results.single().toString())

        NXToySessionManager.getInstance().setSession(null)
        showToday()
        idleUntil()
        // With the session removed and a goUrl that names no community, the link ends in an alert
        // rather than a community window.
        shadowOf(web()).webViewClient.shouldOverrideUrlLoading(web(), "nxpToy://community?goUrl=https%3A%2F%2Fcommunity.example%2Fview%3Fthread%3D21")
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("The community is not available now. Please try again later.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
    }
}
