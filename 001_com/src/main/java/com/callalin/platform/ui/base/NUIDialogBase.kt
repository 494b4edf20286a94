/*
 * Gives dialog fragments a shared lifecycle that stops early when the activity is finishing,
 * destroyed or absent, or when the fragment is being restored from saved state. In that case
 * onCreateDialog returns no dialog and turns showsDialog off. onCreateView then yields no view,
 * and onActivityCreated dismisses before the activityCreated hook can run. Subclasses supply
 * createView and may override activityCreated and dispatchResultOnTeardown. dismiss goes through
 * dismissDelegate when one is set.
 */
package com.callalin.platform.ui.base

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import com.callalin.core.toylog.ToyLog
import com.callalin.platform.ui.R
import com.callalin.platform.ui.common.NUIDialogFragment
import com.callalin.platform.ui.interfaces.NUIProgress

/**
 * Base DialogFragment that provides context/active safety wrappers and common lifecycle hooks.
 */
abstract class NUIDialogBase : NUIDialogFragment() {

    /**
     * Application context captured when the dialog or embedded view is created.
     */
    protected lateinit var applicationContext: Context

    /**
     * Delegate that handles dismissal in place of this dialog when set.
     */
    protected var dismissDelegate: NUIDialogDismissDelegate? = null

    /**
     * Guards `dispatchResultOnTeardown()` so it runs at most once per instance.
     */
    private var didDispatchResultOnTeardown: Boolean = false

    /**
     * Tracks whether a host already initiated dismiss.
     */
    protected var didDismiss: Boolean = false

    /**
     * Indicates whether the current activity is unavailable for safe fragment operations.
     */
    protected fun isNotRunningActivity(): Boolean {
        // Elvis binds tighter than ||, so a null activity counts as not running, and a live
        // activity counts as not running once it is finishing or destroyed.
        val activity = getActivity()
        return activity?.isFinishing ?: true || activity?.isDestroyed == true
    }

    @Deprecated("Deprecated in Java")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog? {
        ToyLog.dd("onCreateDialog(). saved Instance State : ${savedInstanceState}, child class : " + this)

        // applicationContext is assigned only on this path, so code that reads it after a restore
        // or a dead-activity start would hit an uninitialized lateinit.
        if (savedInstanceState == null && !isNotRunningActivity()) {
            this.applicationContext = activity!!.applicationContext
            return super.onCreateDialog(savedInstanceState)?.apply {
                window?.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
            }
        } else {
            // With showsDialog off and null returned, the fragment shows no window and the later
            // lifecycle steps see dialog == null.
            showsDialog = false
            return null
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        ToyLog.d("onCreateView(). saved Instance State : ${savedInstanceState}, child class : " + this)

        // In dialog mode the view exists only if onCreateDialog produced a dialog. Embedded mode
        // builds its own root and wraps createView's content in the dialog theme.
        return if (!isEmbeddedMode()) {
            if (dialog == null) {
                null
            } else {
                createView(inflater, container)
            }
        } else {
            // Embedded mode repeats the same restore and running-activity check that dialog mode
            // performs in onCreateDialog.
            if (savedInstanceState == null && !isNotRunningActivity()) {
                this.applicationContext = activity!!.applicationContext
            } else {
                return null
            }

            ensureEmbeddedRootView()
            attachEmbeddedContentView(createView(applyDialogTheme(inflater), container))
            finishEmbeddedRootView()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Each mode checks the object it needs: the view when embedded, the dialog otherwise. If
        // it is missing, the fragment is torn down, so activityCreated runs only on a fully built
        // dialog.
        if (isEmbeddedMode()) {
            if (view == null) {
                dismiss()
                return
            }
        } else {
            if (dialog == null) {
                dismiss()
                return
            }
        }

        activityCreated()
    }

    @Deprecated("Deprecated in Java")
    override fun onStart() {
        super.onStart()

        if (this.dialog == null) {
            // Without a dialog, a dismiss happens only when embedded and the activity is no longer
            // running; every other case returns unchanged.
            if (!isEmbeddedMode() || !isNotRunningActivity()) {
                return
            } else {
                dismiss()
            }
        } else {
            // The dialog window is stretched to fill the screen each time the fragment starts.
            this.dialog!!.window?.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
            )

            if (isNotRunningActivity())
                this.dialog!!.dismiss()
        }
    }

    override fun onBackPressed() {
        // The device back key does nothing while a fragment that implements NUIProgress reports
        // progress.
        if (this is NUIProgress && isShowingProgress) // IGNORE Device-Back
            return
        super.onBackPressed()
    }

    @Deprecated("Deprecated in Java")
    override fun onDestroy() {
        // The flag keeps teardown dispatch to a single call even if onDestroy runs again, and it
        // runs before the superclass destroys the fragment.
        if (!didDispatchResultOnTeardown) {
            didDispatchResultOnTeardown = true
            dispatchResultOnTeardown()
        }
        super.onDestroy()
    }
    /**
     * Dispatch any result that must still be emitted when the dialog is destroyed.
     */
    protected open fun dispatchResultOnTeardown() {}

    @Deprecated("Deprecated in Java")
    override fun dismiss() {
        // When a delegate is set, it does the dismissal and the fragment's own dismiss is skipped.
        // Otherwise dismissAllowingStateLoss avoids a failure when the state is already saved.
        this.dismissDelegate?.let {
            it.dismiss()
        } ?: kotlin.run {
            super.dismissAllowingStateLoss()
        }
    }

    /**
     * Hook executed after `onActivityCreated()` passes safety checks.
     */
    protected open fun activityCreated() {}

    /**
     * Creates the content view and allows subclasses to customize layout inflation behavior.
     */
    abstract fun createView(inflater: LayoutInflater, container: ViewGroup?): View?

    /**
     * Provides a contract for delegating dismissal to another owner.
     */
    interface NUIDialogDismissDelegate {
        /**
         * Performs the dismissal on behalf of the dialog.
         */
        fun dismiss()
    }

    companion object {
        const val TAG: String = "NUIDialogBase"

        @JvmStatic
        fun getToyDefaultTheme(activity: Activity): Int {
            // The full-screen theme is chosen when the activity hides its system bars, so the
            // dialog matches how the activity is shown.
            return if (activity.isFullScreen()) {
                R.style.ToyDialogThemeFullScreen
            } else {
                R.style.ToyDialogTheme
            }
        }

        @SuppressLint("ObsoleteSdkInt")
        private fun Activity.isFullScreen(): Boolean {
            // On API 30 and higher, insets that are not yet available make isVisible return null,
            // and flags == false then counts as not full screen. Older versions read the window
            // flag instead.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val flags = window.decorView.rootWindowInsets
                    ?.isVisible(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                flags == false
            } else {
                @Suppress("DEPRECATION")
                (window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN
            }
        }
    }
}
