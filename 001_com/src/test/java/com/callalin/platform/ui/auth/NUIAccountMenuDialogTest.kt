/*
 * Walks the account menu dialog through its pages: account, change account, Play Now and Gamania.
 * The host's sign-in is stubbed: the session is set by reflection, and the sign-in callback only
 * records the login type and listener, which the test later answers by hand. Each path must end in
 * exactly one result tagged ShowAccountMenu. tearDown resets the session and the authentication
 * environment, because both live in shared singletons that would otherwise leak into the next
 * test.
 */
package com.callalin.platform.ui.auth

import android.app.Activity
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.callalin.core.android.NXPApplicationConfigManager
import com.callalin.core.requestpostman.constants.NXToyErrorCode
import com.callalin.core.requestpostman.constants.NXToyLoginType
import com.callalin.core.requestpostman.constants.NXToyRequestTag
import com.callalin.core.requestpostman.result.NXToyResult
import com.callalin.core.session.NXToySession
import com.callalin.core.session.NXToySessionManager
import com.callalin.core_ktx.auth.NXPAuthenticationEnvironment
import com.callalin.core_ktx.service.NXPService
import com.callalin.platform.ui.R
import com.callalin.platform.ui.auth.accountmenu.NUIAccountMenuDialog
import com.callalin.platform.ui.legacy.compatible.NUILegacyListener
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NUIAccountMenuDialogTest {
    /**
     * One set-up activity per test instance hosts the dialog.
     */
    private val controller = Robolectric.buildActivity(Activity::class.java).setup()
    private val activity: Activity get() = controller.get()
    private val results = mutableListOf<NXToyResult>()
    /** The host's sign-ins asked for: the login type, and the listener to answer. */
    private val signIns = mutableListOf<Pair<Int, NUILegacyListener>>()
    /**
     * Set by open(); tests read its progressView directly.
     */
    private lateinit var dialog: NUIAccountMenuDialog

    @Before
    fun setUp() = NXPApplicationConfigManager.getInstance().init(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() {
        // The session singleton outlives the test, so it is cleared here.
        signIn(null)
        // A static setting; tests that switch to GAMANIA would otherwise leave it set.
        NXPService.authenticationEnvironment = null
    }

    /** Sign-in is the host's: the test stands in for it by setting the session it would hold. */
    private fun signIn(session: NXToySession?) =
        NXToySessionManager::class.java.getDeclaredField("session").apply { isAccessible = true }
            .set(NXToySessionManager.getInstance(), session)

    /**
     * Advances the clock by 500 ms, so delayed tasks such as page changes run, and not only tasks
     * that are already due.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    private fun open(membership: List<Int> = listOf(1, 2, NXToyLoginType.LoginTypePlayNow.value), formerLoginType: Int = 1) {
        dialog = NUIAccountMenuDialog.newInstance(activity, membership, formerLoginType, true,
            { _, loginType, listener -> signIns += loginType to listener }) { results += it }
        dialog.showDialog(activity, NUIAccountMenuDialog.TAG)
        idle()
    }

    /**
     * requireViewById throws if the latest dialog has no such view.
     */
    private fun <T : View> shown(id: Int): T = ShadowDialog.getLatestDialog().requireViewById(id)

    private fun title() = shown<TextView>(R.id.title).text.toString()

    private fun tap(id: Int) {
        shown<View>(id).performClick()
        idle()
    }

    private fun tapText(text: String) {
        val list = shown<android.view.ViewGroup>(R.id.loginTypeList)
        (0 until list.childCount).map { list.getChildAt(it) as TextView }.first { it.text == text }.performClick()
        idle()
    }

    private fun pressBack() {
        val decor = ShadowDialog.getLatestDialog().window!!.decorView
        // A down then up pair on the decor view, so the dialog sees a complete back press.
        decor.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        decor.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
    }

    /**
     * Checks that the dialog is gone and, after teardown, that exactly one USER_CANCEL with the
     * menu's tag was reported.
     */
    private fun assertCancelledOnce() {
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        controller.pause().stop().destroy()
        assertEquals(listOf(NXToyErrorCode.USER_CANCEL.code to NXToyRequestTag.ShowAccountMenu.value),
            results.map { it.errorCode to it.requestTag })
    }

    @Test
    fun theMenuChangesTheAccountThroughTheHostAndReportsItOnce() {
        signIn(NXToySession("user-7", "token", 1))
        open()
        // The message names the session's user id.
        assertEquals("Account" to "Signed in as user-7.", title() to shown<TextView>(R.id.accountMenuMessage).text.toString())

        tap(R.id.changeAccountButton)
        assertEquals("Change account", title())
        val list = shown<android.view.ViewGroup>(R.id.loginTypeList)
        assertEquals(listOf("Sign in with 2", "Sign in with PlayNow"), (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() })
        tapText("Sign in with PlayNow")
        assertEquals(listOf(NXToyLoginType.LoginTypePlayNow.value), signIns.map { it.first })
        // The progress view stays visible while the recorded sign-in is unanswered.
        assertEquals(View.VISIBLE, dialog.progressView.visibility)
        // Same root view, so the progress view is shown inside the dialog's own window.
        assertSame(shown<View>(R.id.loginTypeList).rootView, dialog.progressView.rootView)

        // Answering success closes the menu and reports SUCCESS once.
        signIns[0].second.onResult(NXToyResult(NXToyErrorCode.SUCCESS.code, "", ""))
        idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        controller.pause().stop().destroy()
        println("NUIAccountMenuDialog asked the host to sign in with ${signIns.map { it.first }} and reported: $results")
        assertEquals(listOf(NXToyErrorCode.SUCCESS.code to NXToyRequestTag.ShowAccountMenu.value), results.map { it.errorCode to it.requestTag })
    }

    @Test
    fun aFailedSignInStaysOnTheChangePageAndBackWaitsForIt() {
        open()
        tap(R.id.changeAccountButton)
        tapText("Sign in with 2")
        // Back is ignored while a sign-in is pending, so the page stays on "Change account".
        pressBack()
        assertEquals("Change account", title())

        // A failed sign-in hides the progress view, keeps the change page and reports nothing.
        signIns[0].second.onResult(NXToyResult(NXToyErrorCode.NETWORK_UNAVAILABLE.code, "offline", ""))
        idle()
        assertEquals(View.GONE, dialog.progressView.visibility)
        assertEquals("Change account", title())
        assertTrue(results.isEmpty())

        // The change page's back button returns to the account page; back there then cancels the
        // menu.
        tap(R.id.backBtn)
        assertEquals("Account", title())
        pressBack()
        assertCancelledOnce()
    }

    @Test
    fun aPlayNowSessionOpensThePlayNowPageWhoseBackCloses() {
        NXPService.authenticationEnvironment = NXPAuthenticationEnvironment.GAMANIA
        // Under GAMANIA, a PlayNow session opens the Play Now page, whose change button reads
        // "Link an account".
        signIn(NXToySession("guest", "token", NXToyLoginType.LoginTypePlayNow.value))
        open()
        assertEquals("Play Now" to "Link an account", title() to shown<TextView>(R.id.changeAccountButton).text.toString())
        pressBack()
        assertCancelledOnce()
    }

    @Test
    fun theGamaniaEnvironmentOpensItsPageAndTheChangePageGoesBackToIt() {
        NXPService.authenticationEnvironment = NXPAuthenticationEnvironment.GAMANIA
        open()
        assertEquals("Gamania account", title())
        val gamaniaClose = shown<View>(R.id.closeBtn)
        tap(R.id.changeAccountButton)
        // After the move to the change page, the Gamania page's close button has lost its click
        // listener, so tapping it would do nothing.
        assertFalse(gamaniaClose.hasOnClickListeners())

        // Back from the change page returns to the Gamania page, and close on the change page
        // cancels once.
        pressBack()
        assertEquals("Gamania account", title())
        tap(R.id.changeAccountButton)
        tap(R.id.closeBtn)
        assertCancelledOnce()
    }
}
