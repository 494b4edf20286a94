/*
 * Robolectric tests that show each web dialog on a bare activity, find its WebView in the dialog's
 * window, and drive that view's WebViewClient and WebChromeClient by hand. They then check what
 * the dialog loaded, which navigations it took over and what reached its listeners. Every listener
 * appends a line to got, and each test compares the whole list, so the order and the count of
 * reports both matter. setUp must run before any dialog is built, and most dialogs load the
 * server's /page URL. Shows, dismissals and callbacks are queued on the paused main looper, so
 * tests call idle before asserting.
 */
package com.callalin.platform.ui.web

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.callalin.core.android.NXPApplicationConfigManager
import com.callalin.core.preference.NXToyCommonPreferenceController
import com.callalin.platform.ui.R
import com.callalin.platform.ui.auth.provider.beanfun.NUIBeanfunLoginWebDialog
import com.callalin.platform.ui.auth.provider.kr.view.NPNXComWebDialog
import com.callalin.platform.ui.auth.provider.kr.view.NXPNXComLoginByTPADialog
import com.callalin.platform.ui.auth.turnstile.NUITurnstileDialog
import kr.co.callalin.android.sns.NPAuthListener
import kr.co.callalin.mdev.android.web.NXPSchemeAction
import kr.co.callalin.mdev.android.web.NXPWebInfo
import kr.co.callalin.mdev.android.web.jsinterface.NXPWebJavascriptInterface
import kr.co.callalin.toy.android.ui.board.NXPSurveyDialog
import kr.co.callalin.toy.android.ui.board.NXPWebDialog
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The web screens shown on an activity; each page is the local server's, the page's navigations are handed to the screens' own clients. */
@RunWith(RobolectricTestRunner::class)
class WebScreensTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh activity (created,
     * started and resumed by setup), an empty got and its own server.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val got = mutableListOf<String>()
    private val server = MockWebServer()
    /**
     * page is set in setUp, after the server has started; reading it earlier throws.
     */
    private lateinit var page: String

    @Before
    fun setUp() {
        // The config manager is initialised with the Robolectric application ahead of any dialog
        // the test body builds.
        NXPApplicationConfigManager.getInstance().init(RuntimeEnvironment.getApplication())
        server.start()
        // url resolves the path against the host and port the server picked in start, so it must
        // come after start.
        page = server.url("/page").toString()
    }

    @After
    fun tearDown() = server.close()

    /**
     * idle runs every task queued on the main looper, such as a dialog's show, its dismissal or a
     * posted listener call.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * getLatestDialog is the most recently shown dialog, so once a popup opens, window() and
     * webView() refer to the popup.
     */
    private fun window(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * This is a depth-first search that returns the first WebView in child order. In a container
     * holding [web, popup], it finds web.
     */
    private fun View.findWeb(): WebView? =
        this as? WebView ?: (this as? ViewGroup)?.let { (0 until it.childCount).firstNotNullOfOrNull { i -> it.getChildAt(i).findWeb() } }

    /**
     * Both !! fail the test with a NullPointerException when the latest dialog has no window or no
     * WebView.
     */
    private fun webView(): WebView = window().window!!.decorView.findWeb()!!

    /**
     * Builds a top-frame GET request for url, with no redirect, no gesture and no headers, for the
     * request-based shouldOverrideUrlLoading.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    /** What the page's navigation to [url] does: true when the screen takes it instead of the web view. */
    private fun navigate(url: String, web: WebView = webView()): Boolean =
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request(url))

    /**
     * The bundle's KEY_RESULT is formatted as text, so a report without that key shows "null", as
     * in "0 close webview null".
     */
    private fun authListener() = NPAuthListener { code, text, bundle -> got += "$code $text ${bundle.getString(NPNXComWebDialog.KEY_RESULT)}" }

    @Test
    fun turnstileShowsTheCallersPageTransparentAndItsSchemeActionTakesTheAnswer() {
        val info = NUIWebInfo(page).apply {
            headers = mapOf("X-Challenge" to "1")
            schemeActions = listOf(NXPSchemeAction("nxp://turnstile") { scheme, query -> got += "$scheme $query" })
        }
        NUITurnstileDialog.newInstance(activity, info).showDialog(activity, NUITurnstileDialog.TAG)
        idle()

        val web = webView()
        assertEquals(page, shadowOf(web).lastLoadedUrl)
        assertEquals(mapOf("X-Challenge" to "1"), shadowOf(web).lastAdditionalHttpHeaders)
        assertEquals(Color.TRANSPARENT, shadowOf(web).backgroundColor)
        assertTrue(navigate("nxp://turnstile?token=t1"))
        // This is an http link on the same server, so it is not taken and the action is not
        // called; got keeps one entry.
        assertFalse(navigate("$page/next"))
        assertEquals(listOf("nxp://turnstile token=t1"), got)
    }

    /**
     * A navigation with a scheme other than http(s) is taken and starts an activity whose data is
     * that same URI. about:blank is left to the WebView.
     */
    @Test
    fun webPagesOpenOtherSchemesInTheirApps() {
        NUITurnstileDialog.newInstance(activity, NUIWebInfo(page)).showDialog(activity, NUITurnstileDialog.TAG)
        idle()

        assertTrue(navigate("market://details?id=com.example.game"))
        assertEquals("market://details?id=com.example.game", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(navigate("about:blank").not())
    }

    /**
     * The first webapi path is not a callback and is not taken. The callback URL is taken, and its
     * access_token is percent-decoded, so abc%3D becomes abc=. It is reported with expired_at.
     * Closing the dialog after success does not call the close listener.
     */
    @Test
    fun beanfunCallbackRedirectGivesTokenAndExpiryAndNoCloseAfterIt() {
        val dialog = NUIBeanfunLoginWebDialog.newInstance(activity, NUIWebInfo(page)).apply {
            setSuccessListener { token, expiredAt -> got += "success $token $expiredAt" }
            setCloseListener { got += "close" }
        }
        dialog.showDialog(activity, "beanfun")
        idle()
        assertEquals(page, shadowOf(webView()).lastLoadedUrl)
        // The back button starts invisible, before any page has finished with history behind it.
        assertEquals(View.INVISIBLE, window().requireViewById<View>(R.id.backBtn).visibility)

        assertFalse(navigate("https://galaxy.beanfun.com/webapi/other"))
        assertTrue(navigate("https://galaxy.games.gamania.com/webapi/view?access_token=abc%3D&expired_at=2030-01-01"))
        window().requireViewById<View>(R.id.closeBtn).performClick()
        idle()

        assertFalse(dialog.isAdded)
        assertEquals(listOf("success abc= 2030-01-01"), got)
        println("NUIBeanfunLoginWebDialog loaded $page, reported: $got")
    }

    /**
     * A callback URL carrying error and no access_token is taken and reaches the fail listener,
     * not the success listener.
     */
    @Test
    fun beanfunCallbackWithoutTokenReachesTheFailListener() {
        NUIBeanfunLoginWebDialog.newInstance(activity, NUIWebInfo(page)).apply {
            setSuccessListener { token, _ -> got += "success $token" }
            setFailListener { got += "fail" }
        }.showDialog(activity, "beanfun")
        idle()

        assertTrue(navigate("https://galaxy.beanfun.com/webapi/view?error=cancel"))
        assertEquals(listOf("fail"), got)
    }

    /**
     * Back goes through the page's history first and only closes the dialog when there is none
     * left; closing that way calls the close listener.
     */
    @Test
    fun webDialogBackGoesBackInThePageThenCloses() {
        val dialog = NUIBeanfunLoginWebDialog.newInstance(activity, NUIWebInfo(page)).apply {
            setSuccessListener { _, _ -> got += "success" }
            setCloseListener { got += "close" }
        }
        dialog.showDialog(activity, "beanfun")
        idle()
        val web = webView()
        shadowOf(web).setCanGoBack(true)
        // The dialog reads canGoBack when a page finishes, so setCanGoBack must come before
        // onPageFinished.
        shadowOf(web).webViewClient.onPageFinished(web, "$page/2")
        val back = window().requireViewById<View>(R.id.backBtn)
        assertEquals(View.VISIBLE, back.visibility)

        back.performClick()
        assertEquals(1, shadowOf(web).goBackInvocations)
        shadowOf(web).setCanGoBack(false)
        // With no history left, onBackPressed dismisses the dialog.
        dialog.onBackPressed()
        idle()

        assertFalse(dialog.isAdded)
        assertEquals(listOf("close"), got)
    }

    /**
     * initNXAuth runs after the show, once the WebView exists. It loads the real-name page with
     * the argument's appcrypt value appended. The realnamesuccess scheme is not taken. authsuccess
     * is taken: it reports code 0 and "success" with the whole query as the result, starts no
     * activity and dismisses the dialog.
     */
    @Test
    fun nxAuthLoadsTheRealNamePageAndItsSuccessEndsTheDialog() {
        val dialog = NPNXComWebDialog.newInstance(activity).apply { setResultListener(authListener()) }
        // The appcrypt value must be in the arguments before initNXAuth, which puts it into the
        // loaded URL.
        dialog.arguments.putString(NPNXComWebDialog.KEY_APPCRYPT, "c1")
        dialog.showDialog(activity, NPNXComWebDialog.TAG)
        idle()
        dialog.initNXAuth()
        assertEquals("https://member.vendor.example/mobile/verify/realname.aspx?pagetype=2&appcrypt=c1", shadowOf(webView()).lastLoadedUrl)

        assertFalse(navigate("nxp://realnamesuccess"))
        assertTrue(navigate("nxp://authsuccess/?callbackfunc=done&id=7"))
        idle()

        assertEquals(listOf("0 success callbackfunc=done&id=7"), got)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(dialog.isAdded)
    }

    @Test
    fun nxAuthCloseSchemeAndIntentLinks() {
        val pm = shadowOf(activity.packageManager)
        // Each fake app gets a VIEW filter with DEFAULT, BROWSABLE and one scheme, so the https
        // intent and the store fallback both resolve.
        for ((app, scheme) in listOf("com.example.app" to "https", "com.store" to "market")) {
            val component = ComponentName(app, "$app.Main")
            pm.addActivityIfNotPresent(component)
            pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addCategory(Intent.CATEGORY_BROWSABLE)
                addDataScheme(scheme)
            })
        }
        val dialog = NPNXComWebDialog.newInstance(activity).apply { setResultListener(authListener()) }
        dialog.showDialog(activity, NPNXComWebDialog.TAG)
        idle()
        dialog.initNXJoinAuth(page, "a=1")

        assertTrue(navigate("intent://pay.example/go#Intent;scheme=https;package=com.example.app;end"))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals("https://pay.example/go", opened.dataString)
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE))
        // No component is set, so the system picks the handler from the filters.
        assertNull(opened.component)
        assertTrue(navigate("intent://pay.example/go#Intent;scheme=https;package=com.missing;end"))
        // The fallback URI is built from the package name, so com.missing gives
        // details?id=com.missing under the market scheme.
        assertEquals("market://details?id=com.missing", shadowOf(activity).nextStartedActivity.dataString)

        assertTrue(navigate("nxp://webviewclose"))
        idle()
        assertEquals(listOf("0 close webview null"), got)
        assertFalse(dialog.isAdded)
    }

    /**
     * An authpopup link opens a second dialog on openurl. The part before its '?' becomes url. The
     * remaining parameters, less protocol, become params with a leading '&', so
     * "protocol=webkit&name=kim" gives "&name=kim". Without a query, params is empty. The popup's
     * authsuccess then calls the outer page.
     */
    @Test
    fun authPopupOpensTheIdentityCheckWhoseResultCallsThePage() {
        val dialog = NPNXComWebDialog.newInstance(activity).apply { setResultListener(authListener()) }
        dialog.showDialog(activity, NPNXComWebDialog.TAG)
        idle()
        dialog.initNXJoinAuth(page, "a=1")
        val outer = webView()

        // outer is passed explicitly, because the latest dialog becomes the popup once it opens.
        assertTrue(navigate("nxp://authpopup/?openurl=$page/check?protocol=webkit&name=kim", outer))
        idle()
        val popup = activity.fragmentManager.findFragmentByTag("NPNXComSignUpUserAuthWebDialog")
        assertEquals("$page/check", popup.arguments.getString("url"))
        assertEquals("&name=kim", popup.arguments.getString("params"))

        // This navigation goes to the popup's WebView, the latest one.
        assertTrue(navigate("nxp://authsuccess/?callbackfunc=onAuth&name=kim&ok=1"))
        idle()
        // The function named by callbackfunc is called with the remaining values in query order,
        // each single-quoted: name, then ok gives ('kim','1'). Only the popup closes.
        assertEquals("javascript:onAuth('kim','1');", shadowOf(outer).lastLoadedUrl)
        assertFalse(popup.isAdded)
        assertTrue(dialog.isAdded)

        assertTrue(navigate("nxp://authpopup/?openurl=$page/check", outer))
        idle()
        val plain = activity.fragmentManager.findFragmentByTag("NPNXComSignUpUserAuthWebDialog")
        assertEquals("$page/check" to "", plain.arguments.getString("url") to plain.arguments.getString("params"))
    }

    /**
     * tpa builds a login dialog for the "google" provider, records success, failure and close in
     * got, then shows it and idles.
     */
    private fun tpa(): NXPNXComLoginByTPADialog = NXPNXComLoginByTPADialog.newInstance(activity, "google").apply {
        setResultListener(object : NXPNXComLoginByTPADialog.WebTPACallback {
            override fun onSuccess(token: String, state: String) { got += "success $token $state" }
            override fun onFailure(error: String) { got += "failure $error" }
        })
        setCloseListener { got += "close" }
        // The qualifier picks the test's activity field over the dialog's own activity property,
        // which the apply receiver would otherwise supply.
        showDialog(this@WebScreensTest.activity, "tpa")
        idle()
    }

    /**
     * The loaded URL must carry a 64-character state of letters, digits, '_', '.' or '-'. The
     * token callback reports that same state with the token and dismisses the dialog.
     */
    @Test
    fun tpaLoadsItsLoginWithA64CharacterStateAndTheTokenComesBack() {
        val dialog = tpa()
        val url = shadowOf(webView()).lastLoadedUrl
        // matchEntire needs the whole URL to match; a mismatch gives null, and !! fails the test.
        val state = Regex("""https://login\.vendor\.example/login/app/google\?scheme=nxp&state=([A-Za-z0-9_.\-]{64})""").matchEntire(url)!!.groupValues[1]

        assertTrue(navigate("nxp://NexonComTPAAuth?token=tk1"))
        idle()

        assertEquals(listOf("success tk1 $state"), got)
        assertFalse(dialog.isAdded)
    }

    /**
     * A callback without a token fails with a fixed message and adds no close entry. A second
     * dialog's close button reports "close".
     */
    @Test
    fun tpaWithoutTokenFailsAndCloseButtonCloses() {
        tpa()
        assertFalse(navigate("$page/login"))
        assertTrue(navigate("nxp://NexonComTPAAuth?error=denied"))
        idle()
        // A fresh dialog, so window() now returns this one.
        tpa()
        window().requireViewById<View>(R.id.closeBtn).performClick()
        idle()

        assertEquals(listOf("failure internal parsing error occurred.", "close"), got)
    }

    @Test
    fun webDialogPicksItsLayoutAndHandsThePageItsInterfaces() {
        val bridge = object : NXPWebJavascriptInterface { override fun getName() = "Bridge" }
        // title bar, floating bar, legacy bar
        for ((titleBar, legacy) in listOf(true to true, false to false, false to true)) {
            val info = NXPWebInfo(page).apply { setHasTitleBar(titleBar) }
            NXPWebDialog.newInstance(activity, info, legacy).apply { addJavascriptInterface(bridge) }.showDialog(activity, NXPWebDialog.TAG)
            idle()
            val web = webView()
            assertEquals(page, shadowOf(web).lastLoadedUrl)
            // The interface is registered under its getName and is the same instance, not a copy.
            assertTrue(shadowOf(web).getJavascriptInterface("Bridge") === bridge)
            // The title view exists only with a title bar. The toolbar exists only when there is
            // neither a title bar nor the legacy layout.
            assertEquals(titleBar, window().findViewById<View>(R.id.title) != null)
            assertEquals(!titleBar && !legacy, window().findViewById<View>(R.id.toolbar) != null)
        }
    }

    @Test
    fun webDialogWithBackHiddenClosesOnBackAndReportsItsResult() {
        val info = NXPWebInfo(page).apply { schemeActions = listOf(NXPSchemeAction("nxpToy://browser") { scheme, query -> got += "$scheme $query" }) }
        val dialog = NXPWebDialog.newInstance(activity, info, false).apply {
            hideBackButton()
            setResultListener { got += "result ${it.errorCode} ${it.requestTag} ${it.errorDetail}" }
        }
        dialog.showDialog(activity, NXPWebDialog.TAG)
        idle()
        val web = webView()
        assertTrue(navigate("NXPTOY://browser?goUrl=https%3A%2F%2Fexample.com"))
        shadowOf(web).setCanGoBack(true)
        shadowOf(web).webViewClient.onPageFinished(web, page)
        assertEquals(View.INVISIBLE, window().requireViewById<View>(R.id.backBtn).visibility)

        dialog.onBackPressed()
        idle()

        assertEquals(0, shadowOf(web).goBackInvocations)
        assertFalse(dialog.isAdded)
        assertEquals(listOf("nxpToy://browser goUrl=https%3A%2F%2Fexample.com", "result 0 6 webview"), got)
    }

    /**
     * The progress bar shows while a page loads. A window the page opens is added to the container
     * above the main view and survives a configuration change. Back first removes that window,
     * then goes back in history, and closes the dialog last.
     */
    @Test
    fun webDialogStacksWindowsThePageOpensAndKeepsThemOverARebuild() {
        val dialog = NXPWebDialog.newInstance(activity, NXPWebInfo(page), false)
        dialog.showDialog(activity, NXPWebDialog.TAG)
        idle()
        val web = webView()
        val shadow = shadowOf(web)
        shadow.webViewClient.onPageStarted(web, page, null)
        assertEquals(View.VISIBLE, window().requireViewById<View>(R.id.npcommon_progress_bar).visibility)
        shadow.setCanGoBack(true)
        shadow.webViewClient.onPageFinished(web, page)
        assertEquals(View.GONE, window().requireViewById<View>(R.id.npcommon_progress_bar).visibility)
        // onCreateWindow puts the new WebView into the message's WebViewTransport; the test reads
        // it from the transport rather than sending the message.
        val opened = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = web.WebViewTransport() }
        assertTrue(shadow.webChromeClient.onCreateWindow(web, false, true, opened))
        val popup = (opened.obj as WebView.WebViewTransport).webView

        dialog.onConfigurationChanged(Configuration())
        val container = window().requireViewById<ViewGroup>(R.id.webViewContainer)
        assertEquals(listOf(web, popup), (0 until container.childCount).map { container.getChildAt(it) })
        assertEquals(View.VISIBLE, window().requireViewById<View>(R.id.backBtn).visibility)

        // The first back removes only the top window; the second calls goBack; the third, with no
        // history, dismisses.
        dialog.onBackPressed()
        assertEquals(listOf<View>(web), (0 until container.childCount).map { container.getChildAt(it) })
        dialog.onBackPressed()
        assertEquals(1, shadow.goBackInvocations)
        shadow.setCanGoBack(false)
        dialog.onBackPressed()
        idle()
        assertFalse(dialog.isAdded)
    }

    /**
     * The survey page's NXLiveApp interface answers getUniqueID by evaluating setUniqueID with the
     * advertising id, two empty strings and an os JSON. When limitAdTracking is set, the
     * advertising id becomes empty.
     */
    @Test
    fun surveyPageGetsTheIdsBackUnlessAdTrackingIsLimited() {
        // The preference controller is initialised before the keys are written. commit writes
        // synchronously, so the dialog reads the new value.
        NXToyCommonPreferenceController.getInstance().init(activity)
        val preference = NXToyCommonPreferenceController.getInstance().preference
        preference.edit().putString("advertisingId", "ad-1").commit()
        NXPSurveyDialog.newInstance(activity, NXPWebInfo(page)).showDialog(activity, NXPSurveyDialog.TAG)
        idle()
        val web = webView()
        val liveApp = shadowOf(web).getJavascriptInterface("NXLiveApp")
        // The interface is reached by reflection because its class is not known here; isAccessible
        // lets invoke work even if that class is not public.
        val getUniqueID = liveApp.javaClass.getMethod("getUniqueID").apply { isAccessible = true }
        val os = "{\"os\":\"Android(${Build.VERSION.RELEASE})\"}"

        getUniqueID.invoke(liveApp)
        idle()
        assertEquals("javascript:setUniqueID(\"ad-1\",\"\",\"\",$os)", shadowOf(web).lastEvaluatedJavascript)
        preference.edit().putBoolean("limitAdTracking", true).commit()
        getUniqueID.invoke(liveApp)
        idle()
        assertEquals("javascript:setUniqueID(\"\",\"\",\"\",$os)", shadowOf(web).lastEvaluatedJavascript)
    }
}
