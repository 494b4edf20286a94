/*
 * Shows the event builder over an activity and checks the request its WebView loads, the answers
 * of its JavaScript bridge, and what reaches the game's listener. The bridge registered as "Neon"
 * is fetched from the shadow WebView and called directly; each answer is read back as the last
 * JavaScript the WebView evaluated. Every listener call is recorded as a five-item list of code,
 * message, meta, pid and link type, and codes() reduces these to their codes. setUp signs in
 * "user-1", whose token and id appear in the loaded headers and the user info. show() remembers
 * the latest dialog, so later bridge calls and closes act on that dialog.
 */
package com.callalin.platform.ui.board

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import com.callalin.core.android.NXPApplicationConfigManager
import com.callalin.core.preference.NXToyCommonPreferenceController
import com.callalin.core.requestpostman.constants.NXToyErrorCode
import com.callalin.core.session.NXToySession
import com.callalin.core.session.NXToySessionManager
import com.callalin.platform.ui.R
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okio.Buffer
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** The event builder shown on an activity; the page's bridge calls are made as the page makes them. */
@RunWith(RobolectricTestRunner::class)
class EventBuilderTest {
    /**
     * Each test instance gets its own resumed activity.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Each entry is one listener call: code, message, meta, pid and linkType, in that order.
     */
    private val results = mutableListOf<List<Any?>>()
    /**
     * The latest dialog after the most recent show(); it keeps pointing at an earlier dialog when
     * a show is refused.
     */
    private var shown: Dialog? = null

    private class Info(
        override val projectId: String? = "5",
        override val placementSlug: String? = "main",
        override val isPreEnvironment: Boolean = true,
        override val serverRegion: String? = "kr",
        override val optionalInfo: String? = """{"vip":true}""",
        override val billingMeta: String? = null,
        override val billingServicePayload: String? = """{"order":7}"""
    ) : INUIEventBuilderInfo

    @Before
    fun setUp() {
        // Preferences and config are initialized before any show(), and a signed-in session is set
        // for the Bearer header.
        NXToyCommonPreferenceController.getInstance().init(activity)
        NXPApplicationConfigManager.getInstance().init(activity)
        NXToySessionManager.getInstance().setSession(NXToySession("user-1", "token-1", 1))
    }

    @After
    fun tearDown() = NXToySessionManager.getInstance().setSession(null)

    /**
     * Advances the looper clock by 600 ms, enough for the delayed work in these flows to run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))

    private fun show(info: INUIEventBuilderInfo = Info()) {
        NUIEventBuilder.showEventBuilder(activity, info) { code, message, meta, pid, linkType -> results += listOf(code, message, meta, pid, linkType) }
        idle()
        shown = ShadowDialog.getLatestDialog()
    }

    /** The event builder shown last. */
    private fun window(): Dialog = shown!!

    private fun close() {
        window().dismiss()
        idle()
    }

    private fun <T : View> View.find(type: Class<T>): T? =
        if (type.isInstance(this)) type.cast(this) else (this as? ViewGroup)?.let { (0 until it.childCount).firstNotNullOfOrNull { i -> it.getChildAt(i).find(type) } }

    private fun web(): WebView = window().window!!.decorView.find(WebView::class.java)!!

    /**
     * The cast fails if anything other than the event builder's interface is registered under
     * "Neon".
     */
    private fun bridge() = shadowOf(web()).getJavascriptInterface("Neon") as NUIEventBuilderJSInterface

    /** What the bridge call answered the page, as the script it ran. */
    private fun answer(call: NUIEventBuilderJSInterface.() -> Unit): String {
        val web = web()
        bridge().call()
        idle()
        // A reply looks like "javascript:callback('json');", naming the callback that was passed
        // to the call.
        return shadowOf(web).lastEvaluatedJavascript
    }

    private fun codes() = results.map { it[0] }

    @Test
    fun eventPageOpensAndItsBridgeAnswersAndHandsThePurchaseToTheGame() {
        show()
        assertEquals("http://127.0.0.1:18601/eventbuilder/5/0-pre/main?serverRegion=\"kr\"", shadowOf(web()).lastLoadedUrl)
        assertEquals(mapOf("Authorization" to "Bearer token-1"), shadowOf(web()).lastAdditionalHttpHeaders)
        // User info carries the session's id and login type as escaped JSON.
        assertEquals("""javascript:u('{\"userId\":\"user-1\",\"nexonSn\":0,\"loginType\":1}');""", answer { getUserInfo("u") })
        assertEquals("javascript:r('kr');", answer { getServerRegion("r") })
        assertEquals("javascript:l('en_US');", answer { getLocale("l") })
        assertEquals("""javascript:o('{\"vip\":true}');""", answer { getOptionalInfo("o") })
        assertEquals("javascript:m('{}');", answer { getBillingMeta("m") })
        assertEquals("""javascript:p('{\"order\":7}');""", answer { getBillingServicePayload("p") })

        val close = window().window!!.decorView.find(ImageButton::class.java)!!
        bridge().setCloseButtonLayout("bottomLeft", 10, 20, 30, 40)
        bridge().setCloseButtonLayout("topLeft", 1, 1, 0, 40)
        // An empty image URL leaves the existing drawable in place.
        bridge().setCloseButtonImage("")
        idle()
        (close.layoutParams as FrameLayout.LayoutParams).run {
            assertEquals(listOf(Gravity.BOTTOM or Gravity.LEFT, 10, 20, 30, 40), listOf(gravity, leftMargin, bottomMargin, width, height))
        }
        assertNotNull(close.drawable)
        // Serves a PNG read from the app's own resources, so the download returns a valid image.
        MockWebServer().use { images ->
            val png = activity.resources.openRawResource(R.drawable.bg_eventbuilder_web_close_light).readBytes()
            images.enqueue(MockResponse.Builder().addHeader("Content-Type", "image/png").body(Buffer().write(png)).build())
            images.start()
            close.setImageDrawable(null)
            bridge().setCloseButtonImage(images.url("/close.png").toString())
            val end = System.currentTimeMillis() + 10_000
            // The image arrives asynchronously, so the loop polls for up to 10 s, idling the
            // looper between checks.
            while (close.drawable == null && System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
            assertEquals("/close.png", images.takeRequest().url.encodedPath)
            assertNotNull(close.drawable)
        }

        val link = """{"linkType":4,"meta":"{\"item\":\"spring-pack\"}","pid":"spring-pack"}"""
        // A purchase link answers code 0 with an empty message, passes meta, pid and
        // META_PURCHASED to the listener, and closes the window. No second report follows the
        // close.
        assertEquals("""javascript:k('{\"code\":0,\"message\":\"\"}');""", answer { openLink(link, "k") })
        println("NUIEventBuilder reported $results")
        assertEquals(listOf(listOf(0, "", """{"item":"spring-pack"}""", "spring-pack", EventBuilderLinkType.META_PURCHASED.value)), results)
        assertFalse(window().isShowing)
    }

    @Test
    fun noSessionBadParametersAndNoNetworkEndInTheListenerWithTheirCodes() {
        show(Info(projectId = "-1"))
        show(Info(projectId = "abc"))
        show(Info(placementSlug = ""))
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        show()
        NXToySessionManager.getInstance().setSession(null)
        show()
        val empty = EventBuilderErrorCode.EMPTY_PARAMETERS.code
        // Ids -1 and "abc" and an empty slug each give EMPTY_PARAMETERS; then no network, then no
        // session, each with its own code, and no dialog is ever shown.
        assertEquals(listOf(empty, empty, empty, NXToyErrorCode.NETWORK_UNAVAILABLE.code, NXToyErrorCode.TOYSERVER_AUTH_NOT_VALID.code), codes())
        assertEquals("The network is unavailable. Please check your connection.", results[3][1])
        assertEquals(null, ShadowDialog.getLatestDialog())
    }

    @Test
    fun doNotShowTodayHoldsForTodaysPlacementUntilClearedOrLogout() {
        show()
        // The date is today in UTC in yyyyMMdd form, the same value the bridge echoes back.
        val today = LocalDate.now(ZoneOffset.UTC).format(DateTimeFormatter.BASIC_ISO_DATE)
        assertEquals("""javascript:t('{\"placementSlug\":\"main\",\"date\":\"$today\"}');""", answer { doNotShowToday("main", "true", "t") })
        close()
        show()
        show(Info(placementSlug = "other"))
        // Close reports 0; main is then refused as do-not-show-today, while "other" still opens.
        assertEquals(listOf(0, EventBuilderErrorCode.DO_NOT_SHOW_TODAY.code), codes())
        assertTrue(window().isShowing)

        answer { doNotShowToday("main", "false", "t") }
        answer { doNotShowToday("other", "true", "t") }
        close()
        // Clearing the flag for main lets it open again the same day.
        show()
        assertTrue(window().isShowing)
        close()
        NXToySessionManager.getInstance().setSession(null)
        NXToySessionManager.getInstance().setSession(NXToySession("user-2", "token-2"))
        // After logout and a new user, "other" opens although it was marked; the codes are close,
        // refusal, close, close.
        show(Info(placementSlug = "other"))
        assertTrue(window().isShowing)
        assertEquals(listOf(0, 61, 0, 0), codes())
    }

    @Test
    fun linkTypesAndPageErrorsAreCheckedAndUnknownOnesAlerted() {
        show()
        // Link type 1 opens the URL in a new dialog with its own WebView; `shown` still refers to
        // the builder.
        assertEquals("""javascript:k('{\"code\":0,\"message\":\"\"}');""", answer { openLink("""{"linkType":1,"url":"http://127.0.0.1:18601/page/x"}""", "k") })
        val page = ShadowDialog.getLatestDialog()
        assertEquals("http://127.0.0.1:18601/page/x", shadowOf(page.window!!.decorView.find(WebView::class.java)).lastLoadedUrl)
        page.dismiss()

        bridge().openLink("""{"linkType":2,"url":"https://127.0.0.1/offer"}""", "k")
        // Link type 2 starts ACTION_VIEW on the URL.
        assertEquals(Intent.ACTION_VIEW to "https://127.0.0.1/offer", shadowOf(activity).nextStartedActivity.run { action to dataString })
        // From here, startActivity fails when no activity resolves, so the same type 2 link now
        // answers 63.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        for ((options, code) in listOf("""{"linkType":2,"url":"https://127.0.0.1/offer"}""" to 63, """{"linkType":9}""" to 64, "not json" to 64)) {
            // Called from a thread of its own, as the page's bridge calls are.
            assertTrue(answer { Thread { openLink(options, "k") }.run { start(); join() } }.startsWith("""javascript:k('{\"code\":$code,"""))
            // Each failure raises an alert; its positive button is pressed, and the builder is
            // shown again for the next case.
            ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick()
            idle()
            show()
        }
        bridge().errorCallback("70", "Sold out", null)
        idle()
        // An error callback with a message shows it in an alert, with a code in parentheses, and
        // reports nothing to the listener.
        assertEquals("Sold out\n(69)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        bridge().errorCallback("62", "", "")
        idle()
        // An error callback with an empty message closes the builder and reports its code, 62.
        assertFalse(window().isShowing)
        idle()
        // The dismissed alerts add no 0 codes; only the three link failures and the error callback
        // are reported.
        assertEquals(listOf(63, 64, 64, 62), codes())
    }
}
