/*
 * Drives the share dialog on a Robolectric activity and checks both the intent it starts and the
 * results it reports. Each test registers fake share targets in the shadow package manager, shows
 * the dialog with a fixed title, content and link, taps a target's button by its label, then
 * answers the started activity with a result code. Host forwards activity results to
 * NPActivityResultManager, and that is how the dialog hears its Share request return. Results
 * collect in `results` through the listener that show() sets, and most tests check that exactly
 * one result arrives.
 */
package com.callalin.platform.ui.auth

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.callalin.core.android.NXPApplicationConfigManager
import com.callalin.core.preference.NXToyCommonPreferenceController
import com.callalin.core.requestpostman.constants.NXToyErrorCode
import com.callalin.core.requestpostman.constants.NXToyRequestTag
import com.callalin.core.requestpostman.constants.NXToyShareType
import com.callalin.platform.ui.R
import com.callalin.platform.ui.auth.sns.NPShareDialog
import kr.co.callalin.mdev.android.activity.NPActivityResultManager
import kr.co.callalin.npaccount.auth.result.NXToyShareResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NPShareDialogTest {
    /** A host activity as the platform asks for: it forwards its activity results. */
    class Host : Activity() {
        @Deprecated("Deprecated in Java")
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            // answer() delivers results through this override, so the dialog's reply depends on
            // the manager receiving them here.
            NPActivityResultManager.getInstance().onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Built and set up when the test instance is constructed, so each test gets its own resumed
     * activity.
     */
    private val controller = Robolectric.buildActivity(Host::class.java).setup()
    private val activity: Activity get() = controller.get()
    /**
     * Kept in arrival order; assertResult compares the whole list, so a second report would fail
     * it.
     */
    private val results = mutableListOf<NXToyShareResult>()

    @Before
    fun setUp() {
        // Both singletons are initialized with the application before show() builds the dialog.
        NXPApplicationConfigManager.getInstance().init(RuntimeEnvironment.getApplication())
        NXToyCommonPreferenceController.getInstance().init(RuntimeEnvironment.getApplication())
    }

    /**
     * Runs the tasks posted to the main looper, so that shows, clicks and delivered results have
     * taken effect before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun install(packageName: String?, filter: IntentFilter) {
        // A null package falls back to a placeholder name, for mail and SMS targets that are
        // matched by scheme rather than by package.
        val component = ComponentName(packageName ?: "org.example.mail", "Share")
        shadowOf(activity.packageManager).apply {
            addActivityIfNotPresent(component)
            // Implicit intents resolve only to filters that carry CATEGORY_DEFAULT, so it is added
            // to every filter.
            addIntentFilterForActivity(component, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
    }

    /**
     * Makes the type's package accept ACTION_SEND with plain text, which is the intent a chosen
     * app receives.
     */
    private fun installSender(type: NXToyShareType) = install(type.packageName, IntentFilter(Intent.ACTION_SEND, "text/plain"))

    private fun show() {
        NPShareDialog.newInstance(activity, "Title", "Content", "https://share.example/1").apply {
            // The cast fails if the dialog reports any other result type.
            setResultListener { results += it as NXToyShareResult }
        }.showDialog(activity, NPShareDialog.TAG)
        idle()
    }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun tap(type: NXToyShareType) {
        // Buttons are matched by the share type's toString(); first() throws if no button has that
        // label.
        views(ShadowDialog.getLatestDialog().window!!.decorView).first { it is Button && it.text == type.toString() }.performClick()
        idle()
    }

    /** The next activity the dialog started, answered with resultCode; returns its intent. */
    private fun answer(resultCode: Int): Intent {
        // Pops the next started-for-result activity and fails unless it used the Share request
        // code.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(NXToyRequestTag.Share.value, started.requestCode)
        // Delivers the result with null data, as a return from the other app would.
        shadowOf(activity).receiveResult(started.intent, resultCode, null)
        idle()
        return started.intent
    }

    private fun assertResult(code: NXToyErrorCode, type: NXToyShareType) {
        // Pairs the error code with shareAppNo against the type's number, so exactly one result is
        // expected.
        assertEquals(listOf(code.code to type.type), results.map { it.errorCode to it.result.shareAppNo })
        assertEquals(NXToyRequestTag.Share.value, results[0].requestTag)
    }

    @Test
    fun shareHandsTheTextToTheChosenAppAndReportsOnceItReturns() {
        installSender(NXToyShareType.LINE)
        show()
        // Every share type but one gets a button of its own, and the close button is not counted.
        assertEquals(NXToyShareType.entries.size - 1, views(ShadowDialog.getLatestDialog().window!!.decorView).count { it is Button && it.id != R.id.closeBtn })
        tap(NXToyShareType.LINE)
        val sent = answer(Activity.RESULT_CANCELED)
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals(NXToyShareType.LINE.packageName, sent.`package`)
        // The shared text joins the bracketed title, the content and the link with newlines.
        assertEquals("[Title]\nContent\nhttps://share.example/1", sent.getStringExtra(Intent.EXTRA_TEXT))

        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Destroying the activity before checking shows that teardown adds no second report.
        controller.pause().stop().destroy()
        println("NPShareDialog sent ${sent.action} to ${sent.`package`} and reported: $results")
        assertResult(NXToyErrorCode.SUCCESS, NXToyShareType.LINE)
    }

    @Test
    fun aMissingAppOpensItsStorePageAndReportsItNotInstalled() {
        show()
        tap(NXToyShareType.BAND)
        // With BAND not installed, the dialog opens its store page, and even RESULT_OK from there
        // reports SHARE_NOT_INSTALLED.
        assertEquals("market://details?id=com.nhn.android.band", answer(Activity.RESULT_OK).dataString)
        assertResult(NXToyErrorCode.SHARE_NOT_INSTALLED, NXToyShareType.BAND)
    }

    @Test
    fun withNoMailOrMessagingAppThoseTargetsReportAtOnceAndStartNothing() {
        show()
        tap(NXToyShareType.EMAIL)
        // With no mail app installed, nothing is started and the result is reported at once.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertResult(NXToyErrorCode.SHARE_NOT_INSTALLED, NXToyShareType.EMAIL)
        show()
        tap(NXToyShareType.SMS)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        // results[1], because the EMAIL report is already first in the list.
        assertEquals(NXToyErrorCode.SHARE_NOT_INSTALLED.code to NXToyShareType.SMS.type, results[1].errorCode to results[1].result.shareAppNo)
    }

    @Test
    fun smsAndMailCarryTheTextInTheirOwnIntents() {
        // Mail and SMS targets are found by their mailto and smsto schemes, so no package is
        // needed.
        install(null, IntentFilter(Intent.ACTION_SENDTO).apply { addDataScheme("mailto") })
        install(null, IntentFilter(Intent.ACTION_SENDTO).apply { addDataScheme("smsto") })
        show()
        tap(NXToyShareType.EMAIL)
        val mail = answer(Activity.RESULT_CANCELED)
        // The mail keeps the title as the subject without brackets, and its body leaves the title
        // out.
        assertEquals("mailto:" to "Title", mail.dataString to mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Content\nhttps://share.example/1", mail.getStringExtra(Intent.EXTRA_TEXT))

        show()
        tap(NXToyShareType.SMS)
        val sms = answer(Activity.RESULT_CANCELED)
        // SMS puts the full bracketed text under the "sms_body" extra.
        assertEquals("smsto:" to "[Title]\nContent\nhttps://share.example/1", sms.dataString to sms.getStringExtra("sms_body"))
        // A canceled return still produces one report per target, in tap order.
        assertEquals(listOf(NXToyShareType.EMAIL.type, NXToyShareType.SMS.type), results.map { it.result.shareAppNo })
    }

    @Test
    fun facebookSharesThroughItsAppAndReportsItsAnswer() {
        installSender(NXToyShareType.FACEBOOK)
        show()
        tap(NXToyShareType.FACEBOOK)
        assertEquals(NXToyShareType.FACEBOOK.packageName, answer(Activity.RESULT_CANCELED).`package`)
        // For Facebook, CANCELED is reported as USER_CANCEL, not SUCCESS.
        assertResult(NXToyErrorCode.USER_CANCEL, NXToyShareType.FACEBOOK)
    }

    @Test
    fun closingReportsNoTargetOnce() {
        show()
        // Closing without choosing reports SUCCESS with the ALL type once, even after the activity
        // is destroyed.
        ShadowDialog.getLatestDialog().requireViewById<View>(R.id.closeBtn).performClick()
        idle()
        controller.pause().stop().destroy()
        assertResult(NXToyErrorCode.SUCCESS, NXToyShareType.ALL)
    }
}
