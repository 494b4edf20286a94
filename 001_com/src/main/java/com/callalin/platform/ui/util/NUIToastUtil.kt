/*
 * Shows a toast, on the main thread whatever thread asks.
 */
package com.callalin.platform.ui.util

import android.content.Context
import android.widget.Toast
import com.callalin.core.util.NXActivityUtil

object NUIToastUtil {
    @JvmStatic
    fun show(context: Context, message: String?, duration: Int) =
        NXActivityUtil.runOnUiThread { Toast.makeText(context, message, duration).show() }
}
