/*
 * Window settings for full-screen SDK screens: content drawn into the display cutout's short edges,
 * and the system bars hidden (shown again by a swipe).
 */
package com.callalin.core_ktx.core.utils

import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager

object NXPUIUtil {
    fun displayCutoutModeShortEdges(window: Window) {
        // Before Android P (API 28) the cutout mode attribute does not exist, so the window is
        // left as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The changed attributes are assigned back so that the window applies them.
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
    }

    /**
     * The suppression covers the older visibility flags used only below Android R.
     */
    @Suppress("DEPRECATION")
    fun hideSystemUI(window: Window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // When the controller is null, nothing is hidden on this path.
            window.decorView.windowInsetsController?.apply {
                hide(WindowInsets.Type.systemBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            // Sticky immersive mode lets a swipe show the bars only briefly, like the R branch,
            // and LAYOUT_STABLE keeps the layout from shifting as the bars hide and show.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
    }
}
