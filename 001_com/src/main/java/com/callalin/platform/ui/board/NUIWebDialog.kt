/*
 * The platform's plain web dialog, opened by NUIWeb. newInstance puts the theme, the web info as
 * JSON and the legacy flag into the arguments (the scheme actions go on the instance). initContent
 * reads the web info back and lays out, as NXPWebDialog does: with a title bar when the web info
 * has one (its title shown), else the legacy bar when the flag is set, else the floating bar; then
 * the base loads the page.
 */
package com.callalin.platform.ui.board

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.callalin.core_ktx.core.utils.NXPJsonUtil
import com.callalin.platform.ui.R
import com.callalin.platform.ui.base.NUIDialogBase
import com.callalin.platform.ui.web.NUIWebDialogBase
import com.callalin.platform.ui.web.NUIWebInfo

class NUIWebDialog : NUIWebDialogBase() {

    companion object {
        const val TAG: String = "NUIWebDialog"
        private const val KEY_IS_LEGACY_UI = "isLegacyUi"

        @JvmStatic
        fun newInstance(activity: Activity, webInfo: NUIWebInfo, isLegacyUi: Boolean): NUIWebDialog =
            NUIWebDialog().apply {
                arguments = Bundle().apply {
                    putInt("android:theme", NUIDialogBase.getToyDefaultTheme(activity))
                    putString(KEY_WEB_INFO, NXPJsonUtil.toJsonString(webInfo))
                    putBoolean(KEY_IS_LEGACY_UI, isLegacyUi)
                }
                schemeActions = webInfo.schemeActions
            }
    }

    override val screenName: String = TAG

    override fun initContent(dialog: Dialog?) {
        webInfo = NXPJsonUtil.fromObject(arguments.getString(KEY_WEB_INFO, "{}"), NUIWebInfo::class.java)!!
        setDialogContentView(
            when {
                webInfo.hasTitleBar -> R.layout.nxp_web
                arguments.getBoolean(KEY_IS_LEGACY_UI) -> R.layout.nui_common_web_legacy
                else -> R.layout.nxp_common_web
            }
        )
        findViewById<TextView>(R.id.title)?.text = webInfo.title
        webViewContainer = findViewById<ViewGroup>(R.id.webViewContainer)?.also {
            it.addView(currentWebView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        backButton = findViewById<View>(R.id.backBtn)?.also { it.visibility = View.INVISIBLE }
        closeButton = findViewById(R.id.closeBtn)

        super.initContent(dialog)
    }
}
