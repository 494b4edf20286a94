/*
 * Builds and manages the full-screen root layout that stands in for a dialog window when a
 * fragment is embedded in the activity's content view. ensureRootView creates the root lazily, and
 * the setContentView variants swap content into it. An optional progress overlay is kept as the
 * top child after every change. beforeDestroyView and afterDestroyView must bracket the fragment's
 * view teardown so that state is cleared and focus passes to the next embedded root.
 */
package com.callalin.platform.ui.common.embedded

import android.app.Activity
import android.content.Context
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.callalin.platform.ui.R

internal class NUIEmbeddedController(private val host: NUIEmbeddedHost) {

    /**
     * Null until ensureRootView runs and again after afterDestroyView; while it is null, the
     * setters silently do nothing.
     */
    private var rootView: FrameLayout? = null
    private var progressView: View? = null
    private var closingRootView: FrameLayout? = null
    private var closingActivity: Activity? = null

    fun rootViewOrNull(): View? = rootView

    fun ensureRootView(): ViewGroup {
        rootView?.let { return it }

        // The root needs an attached activity as its context; without one this throws.
        val activity = host.getEmbeddedHostActivity()
            ?: throw IllegalStateException("embedded root view requires an attached activity")

        return EmbeddedRootLayout(activity, host).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Clickable so touches stop at the root instead of reaching views behind it, and
            // focusable in touch mode so it can hold focus and receive key events.
            isClickable = true
            isFocusableInTouchMode = true
            requestFocus()
            this@NUIEmbeddedController.rootView = this
        }
    }

    fun attachContentView(content: View?) {
        // Null content and views that already have a parent are ignored, since a view can have
        // only one parent.
        if (content == null || content.parent != null) return

        ensureRootView().apply {
            addContentView(this, content)
            restoreProgressOnTop()
        }
    }

    fun finishRootView(): View = ensureRootView()

    fun setContentView(layoutResId: Int, inflater: LayoutInflater) {
        val container = rootView ?: return
        container.removeAllViews()
        inflater.inflate(layoutResId, container, true)
        restoreProgressOnTop()
    }

    fun setContentView(view: View) = replaceContent { container ->
        addContentView(container, view)
    }

    fun setContentView(view: View, params: ViewGroup.LayoutParams) = replaceContent { container ->
        container.addView(view, params)
    }

    fun setProgressVisible(visible: Boolean, inflater: LayoutInflater) {
        if (!visible) {
            (progressView?.parent as? ViewGroup)?.removeView(progressView)
            progressView = null
            return
        }

        // Showing twice is a no-op, and nothing is shown without a root. The overlay is clickable
        // so it blocks touches on the content beneath it.
        if (progressView != null) return

        val container = rootView ?: return
        progressView = inflater.inflate(R.layout.nx_progressbar_big_style, container, false).apply {
            isClickable = true
        }.also(container::addView)
    }

    fun isProgressVisible(): Boolean = progressView != null

    fun setDimAmount(dimAmount: Float) {
        // For example, 0.5 scales to 127 because 127.5 is truncated, giving 0x7F000000; 2.0 clamps
        // to 1 and gives full alpha 255.
        val alpha = (dimAmount.coerceIn(0f, 1f) * 255).toInt()
        // Alpha goes into the top byte of a black background color
        rootView?.setBackgroundColor(alpha shl 24)
    }

    fun applyDialogTheme(inflater: LayoutInflater): LayoutInflater {
        val themeId = host.getEmbeddedHostTheme()
        val activity = host.getEmbeddedHostActivity()
        // A theme of 0 or a missing activity returns the inflater unchanged; otherwise a clone is
        // bound to the activity wrapped in the host theme.
        if (themeId == 0 || activity == null) return inflater

        return inflater.cloneInContext(ContextThemeWrapper(activity, themeId))
    }

    fun beforeDestroyView() {
        // Captured before super.onDestroyView, so these are the root and activity of the view
        // being torn down.
        closingRootView = rootView
        closingActivity = host.getEmbeddedHostActivity()
    }

    fun afterDestroyView() {
        val removingRoot = closingRootView
        val removingActivity = closingActivity

        closingRootView = null
        closingActivity = null
        rootView = null
        progressView = null

        // If no root was ever built, focus is left alone. Otherwise the removed root is excluded,
        // so focus goes to the next top-most embedded root or focused child.
        if (removingRoot == null) return

        NUIEmbeddedFocus.restoreToTopMost(removingActivity, exclude = removingRoot)
    }

    private inline fun replaceContent(fill: (ViewGroup) -> Unit) {
        val container = rootView ?: return
        container.removeAllViews()
        fill(container)
        restoreProgressOnTop()
    }

    private fun restoreProgressOnTop() {
        val progress = progressView ?: return
        val container = rootView ?: return

        // After removeAllViews the overlay is detached and must be re-added; if it is still
        // attached, bringToFront makes it the last, topmost child.
        if (progress.parent == null) {
            container.addView(progress)
            return
        }

        progress.bringToFront()
    }

    private fun addContentView(container: ViewGroup, content: View) {
        // Content without layout params fills the whole root.
        if (content.layoutParams == null) {
            container.addView(
                content,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
            return
        }

        container.addView(content)
    }

    private class EmbeddedRootLayout(
        context: Context,
        private val host: NUIEmbeddedHost
    ) : FrameLayout(context), NUIEmbeddedRoot {

        private var trackedCloseKeyCode: Int? = null

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            // Moves above earlier siblings in the content view so the newest embedded root draws
            // on top.
            bringToFront()
        }

        override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
            super.onWindowFocusChanged(hasWindowFocus)
            // Only the top-most root reclaims focus when the window regains it, so stacked roots
            // do not take focus from each other.
            if (hasWindowFocus && !hasFocus() && isTopMostEmbeddedRoot()) {
                requestFocus()
            }
        }

        // A close key only triggers back when its key-up matches a tracked first key-down
        override fun dispatchKeyEvent(event: KeyEvent): Boolean {
            if (super.dispatchKeyEvent(event)) {
                return true
            }
            if (!isCloseKey(event.keyCode)) {
                return false
            }

            return when (event.action) {
                KeyEvent.ACTION_DOWN -> {
                    // Repeated key-downs are consumed without changing the tracked key. A Back
                    // down followed by an Escape up does not match, so that up returns false.
                    if (event.repeatCount == 0) {
                        trackedCloseKeyCode = event.keyCode
                    }
                    true
                }

                KeyEvent.ACTION_UP -> {
                    val wasTracking = trackedCloseKeyCode == event.keyCode
                    trackedCloseKeyCode = null

                    if (!wasTracking || event.isCanceled) {
                        false
                    } else {
                        host.onEmbeddedBackPressed()
                        true
                    }
                }

                else -> false
            }
        }

        private fun isTopMostEmbeddedRoot(): Boolean {
            // A root with no parent counts as top-most.
            val group = parent as? ViewGroup ?: return true
            return NUIEmbeddedFocus.topMostFocusTarget(group) == this
        }

        private fun isCloseKey(keyCode: Int): Boolean = keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE
    }
}
