/*
 * Drives the platform's dialogs inside a Robolectric activity, clicking their views and then
 * closing the activity to see which callbacks fire and how often. A dialog either shows as its own
 * window, found through ShadowDialog.getLatestDialog, or is added as the top child of the
 * activity's content view once embed turns on a package-manager system feature. Clicks post work
 * to the main looper, so each step idles it before asserting. results collects callback strings in
 * order, and destroying the activity afterwards must not add a second outcome.
 */
package com.callalin.platform.ui

import android.app.Activity
import android.app.Fragment
import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView
import com.callalin.core.android.NXPApplicationConfigManager
import com.callalin.platform.ui.auth.selector.playnow.dialog.NXPPlayNowCodeAlertDialog
import com.callalin.platform.ui.base.NUIClickListener
import com.callalin.platform.ui.base.NUIFragment
import com.callalin.platform.ui.base.NUINavigationDialogBase
import com.callalin.platform.ui.base.NUINavigationDialogBase.CloseEventSource
import com.callalin.platform.ui.common.NUIDatePickerDialog
import com.callalin.platform.ui.common.NUIDatePickerView
import com.callalin.platform.ui.policy.fundssettlement.legacy.NXPDatePickerDialog
import com.callalin.platform.ui.policy.fundssettlement.legacy.view.NXPDatePickerView
import com.callalin.platform.ui.store.ui.NUIStoreMultiQuantityPaymentCautionDialog
import com.callalin.platform.ui.store.ui.NUIStoreMultiQuantitySelectionDialog
import java.time.Duration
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

@RunWith(RobolectricTestRunner::class)
class PlatformDialogTest {
    /**
     * setup brings the activity up to resumed. The controller is kept so tests can pause, stop,
     * destroy or recreate it later.
     */
    private val controller = Robolectric.buildActivity(Activity::class.java).setup()
    /**
     * This is a getter, so after recreate it returns the new activity instance.
     */
    private val activity: Activity get() = controller.get()
    private val results = mutableListOf<String>()

    @Before
    fun setUp() = NXPApplicationConfigManager.getInstance().init(RuntimeEnvironment.getApplication())

    /**
     * Runs the main-looper tasks that are due. A positive millis also advances the clock, so
     * delayed tasks fire too.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun embed() = shadowOf(activity.packageManager).setSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE", true)

    /**
     * Returns null when no dialog window has been shown, as in the embedded case.
     */
    private fun window() = ShadowDialog.getLatestDialog()

    private fun <T : View> shown(id: Int): T = window().requireViewById(id)

    /** The top child of the activity's content: the embedded dialog's root. */
    private fun embeddedRoot(): ViewGroup =
        activity.requireViewById<ViewGroup>(android.R.id.content).let { it.getChildAt(it.childCount - 1) as ViewGroup }

    /**
     * Sends a full down-then-up pair of back keys, then idles so any close that was posted runs.
     */
    private fun pressBack(view: View) {
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
    }

    /**
     * Each listener instance records into the shared results list.
     */
    private fun datePickerListener() = object : NXPDatePickerView.NXPDatePcikerListener {
        override fun onConfirm(year: Int, month: Int) { results += "confirm $year/$month" }
        override fun onCancel() { results += "cancel" }
    }

    private fun pick(root: View, year: Int, month: Int) {
        root.requireViewById<NumberPicker>(R.id.yearPicker).value = year
        root.requireViewById<NumberPicker>(R.id.monthPicker).value = month
    }

    @Test
    fun uiDialogShowsAsAWindowAndDeliversItsResultOnce() {
        NUIStoreMultiQuantityPaymentCautionDialog.newInstance(activity).apply {
            setPurchaseButtonCallback { results += "purchase" }
            setCancelButtonCallback { results += "cancel" }
        }.showDialog(activity, NUIStoreMultiQuantityPaymentCautionDialog.TAG)
        idle()
        assertTrue(window().isShowing)
        // Reads the second line of the text view that is the first child of the purchase button's
        // grandparent.
        assertEquals(
            "Please read the following before you buy.",
            ((shown<View>(R.id.purchaseButton).parent.parent as ViewGroup).getChildAt(0) as TextView).text.lines()[1]
        )

        shown<View>(R.id.purchaseButton).performClick()
        idle()
        // Destroying the activity after the purchase click must leave only "purchase"; closing
        // reports no cancel.
        controller.pause().stop().destroy()
        assertFalse(window().isShowing)
        assertEquals(listOf("purchase"), results)
    }

    @Test
    fun legacyDialogEmbedsInTheActivityAndBackGivesTheNegativeOnce() {
        embed()
        NXPPlayNowCodeAlertDialog.newInstance(activity).apply {
            setLine1Text("line one")
            setPositiveButton("OK") { results += "positive" }
            setNegativeButton("Later") { results += "negative" }
        }.showDialog(activity, NXPPlayNowCodeAlertDialog.TAG)
        idle()
        val root = embeddedRoot()
        // No window appears: with the feature on, the dialog lives only in the content view.
        assertNull(window())
        assertEquals("line one", root.requireViewById<TextView>(R.id.line1Text).text)

        // Back acts as the negative button. Afterwards the dialog's root is detached from the
        // content view.
        pressBack(root)
        controller.pause().stop().destroy()
        assertEquals(listOf("negative"), results)
        assertNull(root.parent)
    }

    @Test
    fun playNowCodeAlertShowsItsLinesAndRunsEachButtonsRunnable() {
        val dialog = NXPPlayNowCodeAlertDialog.newInstance(activity).apply {
            setLine1Text("1"); setLine2Text("2"); setLine3Text("3")
            setPlaynowCodeSelectorViewer { results += "viewer" }
            setPositiveButton("OK") { results += "positive" }
            setNegativeButton("Later") { results += "negative" }
        }
        dialog.showDialog(activity, NXPPlayNowCodeAlertDialog.TAG)
        idle()
        assertEquals(listOf("1", "2", "3"), listOf(R.id.line1Text, R.id.line2Text, R.id.line3Text).map { shown<TextView>(it).text })
        assertEquals("Later", shown<TextView>(R.id.negativeButton).text)

        // The viewer button runs its runnable but leaves the dialog open.
        shown<View>(R.id.showPlayNowCodeButton).performClick()
        assertTrue(window().isShowing)
        shown<View>(R.id.positiveButton).performClick()
        idle()
        controller.pause().stop().destroy()
        assertFalse(window().isShowing)
        assertEquals(listOf("viewer", "positive"), results)
    }

    @Test
    fun datePickersReportThePickedMonthOrTheCancel() {
        embed()
        NUIDatePickerDialog.newInstance(activity).apply { setDatePickerListener(datePickerListener()) }
            .showDialog(activity, NUIDatePickerDialog.TAG)
        idle()
        // The newest embedded dialog is the top child of the content view, so it is looked up
        // fresh each time.
        pick(embeddedRoot(), 2005, 3)
        embeddedRoot().requireViewById<View>(R.id.confirmButton).performClick()
        idle()

        // Turning the feature off makes the next dialog open as a window, so its cancel button is
        // found through window().
        shadowOf(activity.packageManager).setSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE", false)
        NXPDatePickerDialog.newInstance(activity).apply { setDatePickerListener(datePickerListener()) }
            .showDialog(activity, NXPDatePickerDialog.TAG)
        idle()
        shown<View>(R.id.cancelButton).performClick()
        idle()
        controller.pause().stop().destroy()
        assertEquals(listOf("confirm 2005/3", "cancel"), results)
    }

    @Test
    fun closingTheActivityUnderAnOpenDialogReportsItsCancelOnce() {
        // Two dialogs are open when the activity closes, and each is expected to report its cancel
        // once. The results are sorted because the order of the two cancels is not asserted.
        NUIDatePickerDialog.newInstance(activity).apply { setDatePickerListener(datePickerListener()) }
            .showDialog(activity, NUIDatePickerDialog.TAG)
        NUIStoreMultiQuantitySelectionDialog.newInstance(activity, 3).apply {
            setCancelButtonCallback { results += "store cancel" }
        }.showDialog(activity, NUIStoreMultiQuantitySelectionDialog.TAG)
        idle()
        controller.pause().stop().destroy()
        idle()
        assertEquals(listOf("cancel", "store cancel"), results.sorted())
    }

    @Test
    fun aDialogRestoredWithItsActivityIsDroppedAfterItsCancel() {
        NUIStoreMultiQuantitySelectionDialog.newInstance(activity, 3).apply {
            setCancelButtonCallback { results += "cancel" }
        }.showDialog(activity, NUIStoreMultiQuantitySelectionDialog.TAG)
        idle()
        // Recreating the activity is expected to report the dialog's cancel once. The fragment is
        // then gone from the new activity's fragment manager.
        controller.recreate()
        idle()
        assertEquals(listOf("cancel"), results)
        assertNull(activity.fragmentManager.findFragmentByTag(NUIStoreMultiQuantitySelectionDialog.TAG))
    }

    @Test
    fun quantityStaysBetweenOneAndTheMaximumAndThePurchaseGetsIt() {
        NUIStoreMultiQuantitySelectionDialog.newInstance(activity, 3).apply {
            setPurchaseButtonCallback { results += "purchase $it" }
            setCancelButtonCallback { results += "cancel" }
        }.showDialog(activity, NUIStoreMultiQuantitySelectionDialog.TAG)
        idle()
        // Quantity starts at 1, so minus is disabled. With a maximum of 3, four plus clicks stop
        // at 3 and disable plus.
        val minus = shown<View>(R.id.minusButton)
        val plus = shown<View>(R.id.plusButton)
        assertFalse(minus.isEnabled)
        repeat(4) { plus.performClick() }
        assertFalse(plus.isEnabled)
        // The quantity goes 3 → 2 → 3, so the purchase callback receives 3.
        minus.performClick()
        plus.performClick()
        shown<View>(R.id.purchaseButton).performClick()
        idle()
        controller.pause().stop().destroy()
        println("NUIStoreMultiQuantitySelectionDialog reported: $results")
        assertEquals(listOf("purchase 3"), results)
    }

    @Test
    fun aMaximumOutsideOneToNineKeepsNineAndCancelReportsCancel() {
        // 12 lies outside 1..9, so the maximum falls back to 9, and twelve plus clicks stop there.
        NUIStoreMultiQuantitySelectionDialog.newInstance(activity, 12).apply {
            setPurchaseButtonCallback { results += "purchase $it" }
            setCancelButtonCallback { results += "cancel" }
        }.showDialog(activity, NUIStoreMultiQuantitySelectionDialog.TAG)
        idle()
        repeat(12) { shown<View>(R.id.plusButton).performClick() }
        // The quantity is shown by the second child of the plus button's parent.
        assertEquals("9", ((shown<View>(R.id.plusButton).parent as ViewGroup).getChildAt(1) as TextView).text)
        shown<View>(R.id.cancelButton).performClick()
        idle()
        assertEquals(listOf("cancel"), results)
    }

    /**
     * Page shows its name and, on resume, sets that name as the navigation title. This needs
     * navigationController to be set by the time onResume runs.
     */
    class Page : NUIFragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
            TextView(inflater.context).apply { text = arguments.getString("name") }

        override fun onResume() {
            super.onResume()
            navigationController!!.navigationTitle = arguments.getString("name")!!
        }

        companion object {
            /**
             * The name travels in the fragment's arguments, the Bundle that Android keeps for a
             * fragment across recreation.
             */
            fun named(name: String) = Page().apply { arguments = Bundle().apply { putString("name", name) } }
        }
    }

    /**
     * Records every close source, so the test can see what closed the dialog and how many times.
     */
    class Pages : NUINavigationDialogBase() {
        val closes = mutableListOf<CloseEventSource>()
        /**
         * The first page is "root", and the back button is expected to be invisible on it.
         */
        override fun onCreateRootFragment(arguments: Bundle?): NUIFragment = Page.named("root")
        override fun willCloseDialog(source: CloseEventSource, fragment: Fragment?) { closes += source }
    }

    @Test
    fun navigationDialogGoesForwardAndBackThenCloses() {
        val dialog = Pages().apply { arguments = Bundle() }
        dialog.showDialog(activity, "pages")
        idle()
        assertEquals("root", dialog.navigationTitle)
        assertEquals(View.INVISIBLE, dialog.backButtonVisibility)

        dialog.navigate(Page.named("second"), true)
        idle()
        assertEquals("second", dialog.navigationTitle)
        assertEquals(View.VISIBLE, dialog.backButtonVisibility)

        shown<View>(R.id.backBtn).performClick()
        idle()
        assertEquals("root", dialog.navigationTitle)
        assertEquals(View.INVISIBLE, dialog.backButtonVisibility)

        // While progress is showing, back is ignored and the window stays open.
        dialog.showProgress()
        dialog.onBackPressed()
        assertTrue(window().isShowing)
        dialog.hideProgress()
        shown<View>(R.id.closeBtn).performClick()
        assertTrue(window().isShowing) // swallowed: the same listener took the back click just now
        // Waiting out the minimum click interval lets the next close click go through.
        idle(NUIClickListener.MIN_CLICK_INTERVAL_MS)
        shown<View>(R.id.closeBtn).performClick()
        idle()
        assertFalse(window().isShowing)
        // Only the close button reported a close; neither the ignored back press nor the swallowed
        // click did.
        assertEquals(listOf(CloseEventSource.CloseButton), dialog.closes)
    }
}
