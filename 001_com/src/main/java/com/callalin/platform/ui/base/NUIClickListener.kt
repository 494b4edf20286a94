/*
 * A click listener that swallows repeated clicks: a click that comes within MIN_CLICK_INTERVAL_MS
 * of the last one it let through is dropped, so a double tap runs onSwallowClick once.
 */
package com.callalin.platform.ui.base

import android.os.SystemClock
import android.view.View

abstract class NUIClickListener : View.OnClickListener {
    private var lastClickTime: Long? = null

    override fun onClick(v: View) {
        val now = SystemClock.uptimeMillis()
        lastClickTime?.let { if (now - it < MIN_CLICK_INTERVAL_MS) return }
        lastClickTime = now
        onSwallowClick(v)
    }

    protected abstract fun onSwallowClick(v: View)

    companion object {
        const val MIN_CLICK_INTERVAL_MS = 500L
    }
}
