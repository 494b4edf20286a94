/*
 * Covers the terms manager and the funds settlement dialog in Robolectric, with the request sender
 * redirected to a local PlatformServer that serves ../stubs/data/platform. The terms tests fetch
 * or build NXToyTerm lists and drive the agreement, policy, detail and toast paths. They record
 * NXToyResult or NUIError callbacks, while delivered data logs are kept in events. The settlement
 * tests walk the dialog from the birth month screen to either the item screen or a consent screen
 * with yes and no, answering each confirmation alert. The UI helpers act on the top showing dialog
 * and idle the looper after each click.
 */
package com.callalin.platform.ui.terms

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.NumberPicker
import android.widget.TextView
import com.callalin.core.android.NXPApplicationConfigManager
import com.callalin.core.preference.NXToyCommonPreferenceController
import com.callalin.core.requestpostman.constants.NXToyErrorCode
import com.callalin.core.requestpostman.constants.NXToyRequestTag
import com.callalin.core.requestpostman.result.NXToyResult
import com.callalin.core.session.NXToySessionManager
import com.callalin.core.session.model.NXToyTerm
import com.callalin.core_ktx.redirectSender
import com.callalin.datasdk.delivery.NXDDeliveryManager
import com.callalin.platform.auth.model.NXPProviderAuthenticationInfo
import com.callalin.platform.ui.R
import com.callalin.platform.ui.auth.terms.NXPTermsManager
import com.callalin.platform.ui.legacy.compatible.NUILegacyListener
import com.callalin.platform.ui.model.NUIError
import com.callalin.platform.ui.policy.fundssettlement.legacy.NPFundsSettlementDialog
import com.callalin.platform.ui.push.TermsManagerDelegate
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.time.Duration
import java.time.LocalDate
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import platformserver.PlatformServer

@RunWith(RobolectricTestRunner::class)
class TermsAndSettlementTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val terms = NXPTermsManager.getInstance()
    private lateinit var server: HttpServer
    /**
     * Collects every NXToyResult in the order the listeners fire; events collects the raw
     * delivered JSON strings.
     */
    private val results = mutableListOf<NXToyResult>()
    private val events = mutableListOf<String>()

    @Before
    fun setUp() {
        NXToyCommonPreferenceController.getInstance().init(activity)
        NXPApplicationConfigManager.getInstance().init(activity)
        server = PlatformServer.start(0, File("../stubs/data/platform"))
        redirectSender("127.0.0.1", server.address.port)
        NXDDeliveryManager.observer = object : NXDDeliveryManager.Observer {
            override fun onDeliver(jsonString: String) { events += jsonString }
        }
    }

    @After
    fun tearDown() {
        NXDDeliveryManager.observer = null
        server.stop(0)
    }

    /** Runs the main thread (moving its clock past the click guard) until the condition holds. */
    private fun idleUntil(condition: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + 10_000
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
            if (condition()) return
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        throw AssertionError("timed out")
    }

    /** The dialog on top of those showing. */
    private fun window(): Dialog = ShadowDialog.getShownDialogs().last { it.isShowing }
    /**
     * requireViewById throws when the id is not in the top showing dialog.
     */
    private fun <T : View> shown(id: Int): T = window().requireViewById(id)
    private fun text(id: Int) = shown<TextView>(id).text.toString()
    /**
     * One idle pass follows the click, so the next step sees whatever the click posted.
     */
    private fun click(id: Int) { shown<View>(id).performClick(); idleUntil() }
    /**
     * Presses a button of the most recently created alert dialog, then idles once.
     */
    private fun alert(positive: Boolean) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(if (positive) Dialog.BUTTON_POSITIVE else Dialog.BUTTON_NEGATIVE).performClick()
        idleUntil()
    }

    /**
     * Uses the current session's credential, fails the test on any error, and runs the looper
     * until the list arrives.
     */
    private fun fetch(): List<NXToyTerm> {
        var got: List<NXToyTerm>? = null
        terms.getTermsList(NXToySessionManager.getInstance().authRequestCredential) { list, error -> assertNull(error); got = list }
        idleUntil { got != null }
        return got!!
    }

    /**
     * As the assertions below use them, optional 0 marks a required term and 1 an optional one.
     * isAgree 0 is unanswered, 1 agreed and 2 declined.
     */
    private fun term(id: Int, optional: Int, isAgree: Int, vararg type: String) =
        NXToyTerm().apply { termID = id; title = "T$id"; this.optional = optional; this.isAgree = isAgree; this.type = type.toList() }

    /**
     * Each row of termsLayout is a ViewGroup whose first child is the term's CheckBox, in list
     * order.
     */
    private fun rows(): List<CheckBox> = shown<ViewGroup>(R.id.termsLayout).let { layout ->
        (0 until layout.childCount).map { (layout.getChildAt(it) as ViewGroup).getChildAt(0) as CheckBox }
    }

    /**
     * Finds the first WebView, depth-first, in the top dialog's window and returns the URL it last
     * loaded.
     */
    private fun webUrl(): String {
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return shadowOf(find(window().window!!.decorView)!!).lastLoadedUrl
    }

    @Test
    fun termsFromTheServerAreAgreedThereAndTheAgreedPushTermsShowTheirToasts() {
        val list = fetch()
        // The server data gives four terms with ids 1 to 4, not all of them answered.
        assertEquals(listOf("Terms of Service", "Privacy Policy", "Advertising notifications", "Night-time notifications"), list.map { it.title })
        assertFalse(terms.didCheckAllTerms(list))
        assertEquals(setOf(1, 2, 3, 4), terms.termsListToTermsMap(list).keys)

        var token: String? = null
        // The result arrives tagged EnterToy, and the last listener receives a token. The single
        // delivered log is the TermsAgree event, sent before any box is ticked.
        terms.goTermsAgree(activity, list, true, NXPProviderAuthenticationInfo("ticket-1"), { results += it }) { token = it }
        idleUntil()
        assertTrue(events.single().contains("\"event_name\":\"TermsAgree\""))
        val boxes = rows()
        assertEquals("Advertising notifications (optional)", boxes[2].text)
        boxes[0].isChecked = true
        // Checking the first box alone does not enable the agree button.
        assertFalse(shown<View>(R.id.agreeButton).isEnabled)
        boxes[1].isChecked = true
        boxes[2].isChecked = true
        // The fourth box stays unchecked, so that term is sent as declined.
        shown<View>(R.id.agreeButton).performClick()
        idleUntil { results.isNotEmpty() }

        assertEquals(listOf(0 to NXToyRequestTag.EnterToy.value), results.map { it.errorCode to it.requestTag })
        assertTrue(token!!.isNotEmpty())
        // The passed list is updated in place: checked terms become 1 and the unchecked one 2. The
        // second fetch shows the server stored the same values.
        assertEquals(listOf(1, 1, 1, 2), list.map { it.isAgree })
        // Only the agreed advertising term yields a toast; the declined night-time term gives
        // none.
        assertEquals(1, ShadowToast.shownToastCount())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You agreed to receive advertising notifications from the publisher ("))
        val again = fetch()
        println("goTermsAgree reported $results, a new npToken: ${token!!.isNotEmpty()}; the server now has ${again.map { "${it.title}=${it.isAgree}" }}")
        assertEquals(listOf(1, 1, 1, 2), again.map { it.isAgree })
        assertTrue(terms.didCheckAllTerms(again))
    }

    @Test
    fun allTermsCheckedRuleAndMapKeepTheLaterTermOfAnId() {
        // Worked cases: no terms counts as all checked, and a required term declined with 2 fails.
        // A required term agreed plus an optional one declined passes, but an optional term left
        // at 0 fails.
        assertTrue(terms.didCheckAllTerms(emptyList()))
        assertFalse(terms.didCheckAllTerms(listOf(term(1, 0, 2))))
        assertTrue(terms.didCheckAllTerms(listOf(term(1, 0, 1), term(2, 1, 2))))
        assertFalse(terms.didCheckAllTerms(listOf(term(1, 0, 1), term(2, 1, 0))))
        // For a duplicate id, the later term in the list wins.
        assertEquals("later", terms.termsListToTermsMap(listOf(term(1, 0, 1), term(1, 1, 1).apply { title = "later" }))[1]!!.title)
    }

    @Test
    fun enterToyGoesOnAtOnceWhenAllAreAnsweredElseShowsTheAgreementWhoseCloseCancels() {
        // When every term is answered, success is delivered without any dialog, and no idle has
        // run yet.
        terms.checkAdditionalTermsFromEnterToy(activity, listOf(term(1, 0, 1)), { results += it }, null)
        assertNull(ShadowDialog.getLatestDialog())
        // An unanswered term opens the agreement dialog. Closing it gives USER_CANCEL, still
        // tagged EnterToy.
        terms.checkAdditionalTermsFromEnterToy(activity, listOf(term(1, 0, 0)), { results += it }, null)
        idleUntil()
        click(R.id.closeBtn)
        assertEquals(listOf(0 to NXToyRequestTag.EnterToy.value, NXToyErrorCode.USER_CANCEL.code to NXToyRequestTag.EnterToy.value),
            results.map { it.errorCode to it.requestTag })
    }

    @Test
    fun policyAgreementListsPolicyAndGlobalTermsAndReportsThroughBothOverloads() {
        // Through the delegate the result comes as NUIError. The policy terms are listed first,
        // then the global terms, each labelled required or optional.
        val errors = mutableListOf<NUIError>()
        (terms as TermsManagerDelegate).showTermsAgreementFromPolicyDialog(activity, listOf(term(1, 0, 0)), listOf(term(3, 1, 0))) { errors += it }
        idleUntil()
        assertEquals(listOf("T1 (required)", "T3 (optional)"), rows().map { it.text.toString() })
        rows()[0].isChecked = true
        shown<View>(R.id.agreeButton).performClick()
        idleUntil { errors.isNotEmpty() }
        // Success arrives as an NUIError with code 0 and empty texts.
        assertEquals(listOf(NUIError(0, "", "")), errors)

        // The NUILegacyListener overload reports an NXToyResult and accepts null global terms. A
        // close gives USER_CANCEL tagged GetPolicyList.
        terms.showTermsAgreementFromPolicyDialog(activity, listOf(term(1, 0, 0)), null, NUILegacyListener { results += it })
        idleUntil()
        click(R.id.closeBtn)
        assertEquals(listOf(NXToyErrorCode.USER_CANCEL.code to NXToyRequestTag.GetPolicyList.value), results.map { it.errorCode to it.requestTag })
    }

    @Test
    fun termsDetailOpensTheTermPageOfThePageServer() {
        // The id-only call loads /page/term/<id> with colorSystem=light and shows no title view.
        // The overload with a title loads /page/term/text/<id> and shows the title.
        terms.showTermsDetail(activity, 12)
        idleUntil()
        assertEquals("http://127.0.0.1:18601/page/term/12?colorSystem=light", webUrl())
        assertNull(window().findViewById<View>(R.id.title))

        terms.showTermsDetail(activity, "Privacy Policy", 2)
        idleUntil()
        assertEquals("http://127.0.0.1:18601/page/term/text/2", webUrl())
        assertEquals("Privacy Policy", text(R.id.title))
    }

    @Test
    fun pushToastsTakeOneAgreedTermOfEachKindAdFirst() {
        // The list holds two agreed ad terms, one declined ad term and an agreed night term, yet
        // it gives only two toasts: one per kind, the ad toast before the night one. Each is dated
        // yyyy.MM.dd from today.
        terms.showPushAgreementToastIfNeeded(activity, listOf(term(4, 1, 1, "nightToast"), term(3, 1, 2, "adToast"), term(5, 1, 1, "adToast"), term(6, 1, 1, "adToast")))
        idleUntil()
        val date = LocalDate.now().toString().replace('-', '.')
        assertEquals(2, ShadowToast.shownToastCount())
        assertTrue(ShadowToast.showedToast("You agreed to receive advertising notifications from the publisher ($date)."))
        assertEquals("You agreed to receive notifications from the publisher at night ($date).", ShadowToast.getTextOfLatestToast())
        // A declined ad term alone shows no toast, so the count stays at two.
        terms.showPushAgreementToastIfNeeded(activity, listOf(term(3, 1, 2, "adToast")))
        assertEquals(2, ShadowToast.shownToastCount())
    }

    @Test
    fun aServerThatCannotBeReachedIsReportedWithTheConnectionCode() {
        // With the server stopped, the list fetch reports code 12 and a null list, and the
        // agreement reports 12 too.
        server.stop(0)
        var error: NUIError? = null
        terms.getTermsList(NXToySessionManager.getInstance().authRequestCredential) { list, e -> assertNull(list); error = e }
        idleUntil { error != null }
        assertEquals(12, error!!.code)

        // The agreement dialog still opens without a server. The failure reaches the result
        // listener after the agree click.
        terms.goTermsAgree(activity, listOf(term(1, 0, 1)), false, null, { results += it }, null)
        idleUntil()
        shown<View>(R.id.agreeButton).performClick()
        idleUntil { results.isNotEmpty() }
        assertEquals(12, results.single().errorCode)
    }

    // The funds settlement

    private fun settlement() {
        // The item name appears in the description of the birth month screen, and the price on the
        // item screen.
        val dialog = NPFundsSettlementDialog.newInsatnce(activity, "Gems", "¥500")
        dialog.setResultListener { results += it }
        // Two required, agreed terms, listed on the item screen as T1 and T2, each opening its own
        // page.
        dialog.setPolicyTerms(listOf(term(1, 0, 1), term(2, 0, 1)))
        dialog.showDialog(activity, NPFundsSettlementDialog.TAG)
        idleUntil()
    }

    /** Picks the birth month and confirms it; the alert asking to check it is then open. */
    private fun enterBirthMonth(year: Int, month: Int) {
        click(R.id.birthDayEditText)
        shown<NumberPicker>(R.id.yearPicker).value = year
        shown<NumberPicker>(R.id.monthPicker).value = month
        click(R.id.confirmButton)
        assertEquals("${year}年${month}月", text(R.id.birthDayEditText))
        click(R.id.confirmButton)
    }

    /**
     * Accepts the birth month in the alert, then waits until the next screen shows the view
     * thenShown.
     */
    private fun put(year: Int, month: Int, thenShown: Int) {
        enterBirthMonth(year, month)
        alert(positive = true)
        idleUntil { window().findViewById<View>(thenShown) != null }
    }

    private fun codes() = results.map { it.errorCode to it.requestTag }

    @Test
    fun anAdultConfirmsTheItemWithItsTermsAndTheResultIsSuccess() {
        settlement()
        // The confirm button stays disabled until a birth month is entered.
        assertEquals("Gemsを購入するには、生年月を入力してください。", text(R.id.descriptionText))
        assertFalse(shown<View>(R.id.confirmButton).isEnabled)
        // An adult birth month leads, once the alert is accepted, to the item screen with name and
        // price.
        enterBirthMonth(1980, 5)
        assertEquals("生年月は1980年5月でよろしいですか？\n後から変更することはできません。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        alert(positive = true)
        idleUntil { window().findViewById<View>(R.id.itemNameText) != null }

        assertEquals("価格: [¥500]", text(R.id.itemPriceText))
        val termRows = shown<ViewGroup>(R.id.termsLayout)
        assertEquals(listOf("T1", "T2"), (0 until termRows.childCount).map { (termRows.getChildAt(it) as TextView).text.toString() })
        val purchase = shown<View>(R.id.confirmButton)
        // Each term row is a TextView. Tapping the second opens term 2's page in a new dialog,
        // which is closed again before buying.
        termRows.getChildAt(1).performClick()
        idleUntil()
        assertEquals("http://127.0.0.1:18601/page/term/2?colorSystem=light", webUrl())
        click(R.id.closeBtn)
        // The purchase button was taken before the term page opened. Its click opens a final alert
        // whose positive button ends the flow with success.
        purchase.performClick()
        idleUntil()
        alert(positive = true)
        println("NPFundsSettlementDialog reported $results")
        assertEquals(listOf(0 to NXToyRequestTag.GetPolicyList.value), codes())
    }

    @Test
    fun aMinorAgreesOrDisagreesAndBackReturnsToTheBirthMonth() {
        // A birth year ten years back gives a minor, who is led to the consent screen with yes and
        // no buttons.
        val minor = LocalDate.now().year - 10
        settlement()
        put(minor, 1, R.id.yesButton)
        assertEquals("保護者の同意", text(R.id.title))
        // Back reports nothing and returns to the birth month screen, where a month can be entered
        // again.
        click(R.id.backBtn)
        assertTrue(results.isEmpty())
        assertTrue(window().findViewById<View>(R.id.birthDayEditText) != null)

        put(minor, 1, R.id.noButton)
        // No ends the dialog with SETTLEMENT_FUND_DISAGREE.
        click(R.id.noButton)
        assertEquals(listOf(NXToyErrorCode.SETTLEMENT_FUND_DISAGREE.code to NXToyRequestTag.GetPolicyList.value), codes())
    }

    @Test
    fun aMinorWhoAgreesConfirmsTheItemAndCloseCancels() {
        settlement()
        // A January birth 17 years back still leads to the consent screen. Yes moves on to the
        // item screen, whose confirm and alert give success.
        put(LocalDate.now().year - 17, 1, R.id.yesButton)
        click(R.id.yesButton)
        click(R.id.confirmButton)
        alert(positive = true)
        // A second dialog, closed at once, reports SETTLEMENT_FUND_USER_CANCELED after the first
        // dialog's 0.
        settlement()
        click(R.id.closeBtn)
        assertEquals(listOf(0, NXToyErrorCode.SETTLEMENT_FUND_USER_CANCELED.code), results.map { it.errorCode })
        assertTrue(results.all { it.requestTag == NXToyRequestTag.GetPolicyList.value })
    }

    @Test
    fun noInTheAlertAndAFailedPutKeepTheBirthMonthScreenOpen() {
        settlement()
        enterBirthMonth(1980, 5)
        // Declining the alert keeps the birth month screen open, and its confirm button reopens
        // the alert.
        alert(positive = false)
        // Without a server the put fails: a connection toast appears, no result is reported, and
        // the screen stays open until close cancels.
        server.stop(0)
        click(R.id.confirmButton)
        alert(positive = true)
        idleUntil { ShadowToast.shownToastCount() == 1 }
        assertEquals("The connection to the server was lost. Please try again later.", ShadowToast.getTextOfLatestToast())
        assertTrue(results.isEmpty())
        click(R.id.closeBtn)
        assertEquals(listOf(NXToyErrorCode.SETTLEMENT_FUND_USER_CANCELED.code to NXToyRequestTag.GetPolicyList.value), codes())
    }
}
