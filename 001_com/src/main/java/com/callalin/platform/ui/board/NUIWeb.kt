/*
 * Opens a web page in the platform's web dialog (NUIWebDialog): under a title bar with the web
 * info's title, or, without one, under the legacy bar (isLegacyUi) or a floating bar. The close
 * listener gets the screen name and the CloseWeb tag when the dialog closes.
 */
package com.callalin.platform.ui.board

import android.app.Activity
import com.callalin.platform.ui.web.NUIWebInfo

object NUIWeb {
    @JvmStatic
    @JvmOverloads
    fun showWeb(
        activity: Activity,
        webInfo: NUIWebInfo,
        isLegacyUi: Boolean = false,
        closeListener: ((screenName: String, requestTag: Int) -> Unit)? = null
    ) {
        NUIWebDialog.newInstance(activity, webInfo, isLegacyUi).apply { setCloseListener(closeListener) }
            .showDialog(activity, NUIWebDialog.TAG)
    }
}
