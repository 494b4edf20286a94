/*
 * Hosts a stack of child fragments under a header with a title, a back button, a close button and
 * a progress bar, and it implements both navigation and progress for those children. createView
 * inflates the header and keeps its views. activityCreated navigates to the root fragment without
 * adding it to the back stack. back pops child fragments until the stack is empty, then closes the
 * dialog. close reports a source through willCloseDialog and dismisses. navigate hands this dialog
 * to each NUIFragment as its controller and keeps the back button's visibility in step with the
 * stack.
 */
package com.callalin.platform.ui.base

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.callalin.platform.ui.R
import com.callalin.platform.ui.interfaces.NUINavigation
import com.callalin.platform.ui.interfaces.NUIProgress

/**
 * Base dialog that orchestrates fragment navigation, navigation chrome, and progress presentation.
 */
abstract class NUINavigationDialogBase : NUIDialogBase(), NUINavigation, NUIProgress {

    /**
     * Identifies the user action that triggered the dialog shutdown sequence.
     */
    enum class CloseEventSource {
        /**
         * Reported by back once the child stack is empty, whether the trigger was the device key
         * or the header back button.
         */
        DeviceBackButton,
        CloseButton,
        ChildFragment
    }

    /**
     * Title label displayed in the navigation header.
     */
    private var titleTextView: TextView? = null

    /**
     * Back button displayed in the navigation header.
     */
    private var backBtn: View? = null

    /**
     * Close button displayed in the navigation header.
     */
    private var closeBtn: View? = null

    /**
     * Progress indicator toggled by showProgress() and hideProgress().
     */
    private var progressBar: ProgressBar? = null

    /**
     * Subclasses can set this to false so the back key still navigates during progress. With an
     * empty stack, though, the base onBackPressed reached through back still ignores the key while
     * progress is showing.
     */
    protected var ignoreDeviceBackEventWhenProgress: Boolean = true

    /**
     * Called before the dialog closes, with the source of the close event and the fragment that triggered it.
     */
    open fun willCloseDialog(source: CloseEventSource, fragment: Fragment? = null) { }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflater.inflate(R.layout.nui_navigation_dialog_base_view, container, false)
        titleTextView = view.findViewById<TextView>(R.id.title)
        // Both header buttons share one handler that tells them apart by view id. A layout without
        // one of these ids leaves that field null.
        backBtn = view.findViewById<View>(R.id.backBtn)?.apply {
            setOnClickListener(navigationUIClickHandler)
        }
        closeBtn = view.findViewById<View>(R.id.closeBtn)?.apply {
            setOnClickListener(navigationUIClickHandler)
        }
        progressBar = view.findViewById(R.id.progressBar)

        return view
    }

    /**
     * Ignores the device back button while progress is shown; otherwise navigates back.
     */
    override fun onBackPressed() {
        // Progress counts as shown when the bar is VISIBLE, the same test isShowingProgress uses.
        if (ignoreDeviceBackEventWhenProgress && progressBar?.visibility == View.VISIBLE) {
            return
        }
        back(this)
    }

    override fun activityCreated() {
        super.activityCreated()
        // The root is not added to the back stack, so it can never be popped. Going back from the
        // root closes the dialog.
        navigate(onCreateRootFragment(arguments), false)
    }

    /**
     * Returns the visibility of the back button configured in the navigation header.
     */
    override fun getBackButtonVisibility(): Int {
        return backBtn?.visibility ?: View.GONE
    }

    /**
     * Applies visibility changes for the back button configured in the navigation header.
     */
    override fun setBackButtonVisibility(value: Int) {
        backBtn?.visibility = value
    }

    /**
     * Returns the current navigation title text.
     */
    override fun getNavigationTitle(): CharSequence {
        return titleTextView?.text ?: ""
    }

    /**
     * Updates the navigation title text displayed in the header.
     */
    override fun setNavigationTitle(value: CharSequence) {
        titleTextView?.text = value
    }

    /**
     * Pops the current fragment or closes the dialog when no back stack entries remain.
     */
    override fun back(sender: Fragment) {
        if (childFragmentManager.backStackEntryCount > 0) {
            // With one entry left, the pop returns to the root, so the back button is hidden
            // beforehand. For example, with a count of 1 the button becomes INVISIBLE and the
            // stack becomes empty.
            if (childFragmentManager.backStackEntryCount == 1) {
                setBackButtonVisibility(View.INVISIBLE)
            }
            childFragmentManager.popBackStack()
        } else {
            // Close listeners are notified before the base back handling runs, and that handling
            // may still ignore the key while progress is showing.
            willCloseDialog(CloseEventSource.DeviceBackButton, sender)
            super.onBackPressed()
        }
    }

    /**
     * Reports the close source through willCloseDialog and dismisses the dialog.
     */
    override fun close(sender: Fragment) {
        // The header close button passes the dialog itself as sender and so reports CloseButton.
        // Any child fragment calling close reports ChildFragment.
        if (sender is NUINavigationDialogBase) {
            willCloseDialog(CloseEventSource.CloseButton, sender)
        } else {
            willCloseDialog(CloseEventSource.ChildFragment, sender)
        }
        dismiss()
    }

    /**
     * Navigates to the provided fragment and optionally adds it to the back stack.
     */
    override fun navigate(fragment: Fragment, addToBackStack: Boolean) {
        // Child fragments reach navigation and progress through these controller references, which
        // always point back at this dialog.
        if (fragment is NUIFragment) {
            fragment.navigationController      = this
            fragment.progressController = this
        }
        childFragmentManager.beginTransaction().replace(R.id.fragmentContainerView, fragment, null).apply {
            if (addToBackStack) {
                this.addToBackStack(null)
                setBackButtonVisibility(View.VISIBLE)
            } else {
                // Replacing without adding to the stack keeps the back button tied to the existing
                // entries: it stays hidden over an empty stack, such as for the root, and stays
                // visible otherwise.
                if (childFragmentManager.backStackEntryCount == 0) {
                    setBackButtonVisibility(View.INVISIBLE)
                } else {
                    setBackButtonVisibility(View.VISIBLE)
                }
            }
        }.commitAllowingStateLoss()
    }

    /**
     * Creates the initial fragment that should anchor the dialog navigation stack.
     *
     * @param arguments Arguments supplied to the dialog.
     * @return Fragment that serves as the navigation root.
     */
    abstract fun onCreateRootFragment(arguments: Bundle?) : NUIFragment

    /**
     * Handles clicks on the back and close buttons in the navigation header.
     */
    private val navigationUIClickHandler: NUIClickListener = object: NUIClickListener() {
        override fun onSwallowClick(v: View) {
            // Both branches pass the dialog itself as sender, which is what makes close report
            // CloseButton for the header button.
            when(v.id) {
                R.id.backBtn -> this@NUINavigationDialogBase.back(this@NUINavigationDialogBase)
                R.id.closeBtn -> this@NUINavigationDialogBase.close(this@NUINavigationDialogBase)
                else -> { }
            }
        }
    }

    /**
     * Reveals the progress indicator and sets the not-touch-modal window flag.
     */
    override fun showProgress() {
        progressBar?.visibility = View.VISIBLE

        // FLAG_NOT_TOUCH_MODAL lets touches that fall outside the dialog window pass to the
        // windows behind it while progress is shown.
        this.dialog?.window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
    }

    override fun hideProgress() {
        progressBar?.visibility = View.GONE

        // Clearing the flag returns the window to normal touch handling. The bar uses GONE here,
        // so isShowingProgress reports false afterwards.
        this.dialog?.window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
    }

    override fun isShowingProgress(): Boolean {
        return progressBar?.visibility == View.VISIBLE
    }
}
