/*
 * Shows a dialog fragment either as a normal framework dialog or, when embedded mode is enabled
 * for the activity, as a plain fragment added into the activity's content view. showDialog picks
 * the path. Subclasses then build their UI through setDialogContentView, setDialogDimAmount and
 * findViewById, which use the dialog when one exists and otherwise forward to the embedded
 * controller. Back or Escape from either path ends in onBackPressed, which dismisses the fragment.
 */
package com.callalin.platform.ui.common

import android.app.Activity
import android.app.Dialog
import android.app.DialogFragment
import android.app.FragmentManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.callalin.core_ktx.core.log.ToyLog
import com.callalin.platform.ui.common.embedded.NUIEmbeddedController
import com.callalin.platform.ui.common.embedded.NUIEmbeddedHost
import com.callalin.platform.ui.common.embedded.NUIEmbeddedMode

open class NUIDialogFragment : DialogFragment() {

    /**
     * The host callbacks let the controller read the current activity and theme when it needs
     * them, and route the embedded close key to this fragment's onBackPressed.
     */
    private val embedded = NUIEmbeddedController(
        object : NUIEmbeddedHost {
            override fun getEmbeddedHostActivity() = activity
            override fun getEmbeddedHostTheme() = getTheme()
            override fun onEmbeddedBackPressed() {
                this@NUIDialogFragment.onBackPressed()
            }
        }
    )

    /**
     * True when the framework is not showing this fragment as a dialog, as after the
     * container-based add in showDialog's embedded branch.
     */
    protected fun isEmbeddedMode(): Boolean = !showsDialog

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Copies the theme from the arguments into the bundle given to super, creating an empty
        // bundle when nothing was saved; a missing theme argument reads as 0.
        super.onCreate(savedInstanceState.let { it ?: Bundle() }.apply { putInt(KEY_THEME, getArguments().getInt(KEY_THEME)) })
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog? = object : Dialog(activity, theme) {
        override fun onBackPressed() {
            this@NUIDialogFragment.onBackPressed()
        }

        override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
            // Only a completed press closes the dialog: the key-up must follow a tracked key-down
            // and must not be canceled.
            return if (isCloseKey(keyCode) && event.isTracking && !event.isCanceled) {
                onBackPressed()
                true
            } else {
                super.onKeyUp(keyCode, event)
            }
        }
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun show(manager: FragmentManager, tag: String) {
        // State loss is allowed, and a failing commit is printed rather than thrown.
        try {
            manager.beginTransaction()
                .apply {
                    add(this@NUIDialogFragment, tag)
                }
                .commitAllowingStateLoss()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    fun showDialog(activity: Activity, tag: String) {
        // A finishing activity gets nothing; the embedded path needs both this subclass's consent
        // and NUIEmbeddedMode enabling it for the activity.
        if (activity.isFinishing) return
        if (!shouldUseEmbeddedMode(activity)) {
            show(activity.fragmentManager, tag)
            return
        }
        NUIEmbeddedMode.add(activity, this, tag)
    }

    private fun shouldUseEmbeddedMode(activity: Activity): Boolean {
        return supportsEmbeddedMode() && NUIEmbeddedMode.isEnabled(activity)
    }

    protected open fun supportsEmbeddedMode(): Boolean = true

    protected fun applyDialogTheme(inflater: LayoutInflater): LayoutInflater = embedded.applyDialogTheme(inflater)

    protected fun ensureEmbeddedRootView(): ViewGroup = embedded.ensureRootView()
    protected fun attachEmbeddedContentView(content: View?) = embedded.attachContentView(content)
    protected fun finishEmbeddedRootView(): View = embedded.finishRootView()

    protected fun setDialogContentView(layoutResId: Int) {
        // In embedded mode dialog is null, so the elvis falls through to the controller, which
        // inflates into its root with the themed supportLayoutInflater, or does nothing if no root
        // exists yet.
        dialog?.setContentView(layoutResId) ?: embedded.setContentView(layoutResId, supportLayoutInflater)
    }

    protected fun setDialogContentView(view: View) {
        dialog?.setContentView(view) ?: embedded.setContentView(view)
    }

    protected fun setDialogContentView(view: View, params: ViewGroup.LayoutParams) {
        dialog?.setContentView(view, params) ?: embedded.setContentView(view, params)
    }

    protected fun setDialogDimAmount(dimAmount: Float) {
        dialog?.window?.setDimAmount(dimAmount) ?: embedded.setDimAmount(dimAmount)
    }

    protected fun <T : View> findViewById(resId: Int): T? {
        // Looks in the dialog first, then the fragment's own view, then the embedded root, and
        // returns null when none exists.
        dialog?.let { return it.findViewById<T>(resId) }
        return (view ?: embedded.rootViewOrNull())?.findViewById<T>(resId)
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onDestroyView() {
        // The controller snapshots its root before teardown, then clears its state and moves focus
        // afterwards.
        embedded.beforeDestroyView()
        super.onDestroyView()
        embedded.afterDestroyView()
    }

    open fun onBackPressed() {
        ToyLog.dd(javaClass.simpleName + " is dismiss")

        dismissAllowingStateLoss()
    }

    fun isLandscape(): Boolean = activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    val supportLayoutInflater: LayoutInflater
        get() = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) layoutInflater else activity.layoutInflater).let {
            if (isEmbeddedMode()) applyDialogTheme(it) else it
        }

    internal fun isCloseKey(keyCode: Int): Boolean = keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE

    companion object {
        const val KEY_THEME = "android:theme"

        fun newInstance(theme: Int): NUIDialogFragment = NUIDialogFragment().apply {
            arguments = Bundle().apply {
                putInt(KEY_THEME, theme)
            }
        }
    }
}
