/*
 * Decides whether dialogs should be embedded in the activity, and adds them as fragments into its
 * content view.
 */
package com.callalin.platform.ui.common.embedded

import android.app.Activity
import android.app.DialogFragment
import android.app.NativeActivity

import com.callalin.core_ktx.core.log.ToyLog
import com.callalin.core_ktx.core.log.model.DefaultCategory
import com.callalin.core_ktx.core.utils.NXPGooglePlayGamesUtil

internal object NUIEmbeddedMode {

    @JvmStatic
    fun isEnabled(activity: Activity?): Boolean {
        // Enabled only for a non-null activity that is not a NativeActivity, on a platform that
        // NXPGooglePlayGamesUtil.isHpePlatform accepts.
        val appContext = activity?.applicationContext ?: return false
        if (!NXPGooglePlayGamesUtil.isHpePlatform(appContext)) return false
        if (activity is NativeActivity) {
            ToyLog.d(DefaultCategory.COMMON, "NativeActivity host. embedded mode is disabled.")
            return false
        }
        return true
    }

    @JvmStatic
    fun add(activity: Activity, fragment: DialogFragment, tag: String) {
        // The commit allows state loss, and a failing commit is logged with its tag instead of
        // being thrown.
        try {
            activity.fragmentManager.beginTransaction()
                .add(containerId(), fragment, tag)
                .commitAllowingStateLoss()
        } catch (e: IllegalStateException) {
            ToyLog.e(DefaultCategory.COMMON, "showDialog embedded add failed. tag:$tag, error:$e")
        }
    }

    @JvmStatic
    fun containerId(): Int = android.R.id.content
}
