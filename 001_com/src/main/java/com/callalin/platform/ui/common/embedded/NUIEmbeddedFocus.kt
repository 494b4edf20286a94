/*
 * Finds the top-most visible child of the activity's content view that is an embedded root or
 * already holds focus, and gives it focus; the controller calls this after tearing down a root.
 */
package com.callalin.platform.ui.common.embedded

import android.app.Activity
import android.view.View
import android.view.ViewGroup

internal object NUIEmbeddedFocus {

    @JvmStatic
    @JvmOverloads
    fun restoreToTopMost(activity: Activity?, exclude: View? = null) {
        val root = activity.contentViewOf() ?: return
        val target = topMostFocusTarget(root, exclude) ?: return
        if (!target.hasFocus()) target.requestFocus()
    }

    @JvmStatic
    @JvmOverloads
    fun topMostFocusTarget(container: ViewGroup, exclude: View? = null): View? = (container.childCount - 1 downTo 0)
        .asSequence()
        .map(container::getChildAt)
        .firstOrNull {
            it !== exclude &&
                it.visibility == View.VISIBLE &&
                (it is NUIEmbeddedRoot || it.hasFocus())
        }

    private fun Activity?.contentViewOf(): ViewGroup? {
        if (this == null) return null
        return try {
            findViewById<ViewGroup>(android.R.id.content)
        } catch (e: Exception) {
            null
        }
    }
}
