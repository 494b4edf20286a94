/*
 * Shows a web page in a full-size dialog whose web view has a transparent background. newInstance
 * puts the theme and the page description, encoded as JSON, into the fragment arguments.
 * initContent decodes that JSON back into webInfo and mounts the web view built by createWindow
 * into the inflated container. activityCreated then loads webInfo.url. The web view client and
 * chrome client report scheme actions and page events back to this dialog.
 */
package com.callalin.platform.ui.auth.turnstile

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.widget.FrameLayout
import com.callalin.core_ktx.core.utils.NXPJsonUtil
import com.callalin.platform.ui.base.NUIDialogBase
import com.callalin.platform.ui.databinding.NuiTurnstileWebviewContainerBinding
import com.callalin.platform.ui.web.NUIWebDialogBase
import com.callalin.platform.ui.web.NUIWebInfo
import com.callalin.platform.ui.web.NUIWebView

class NUITurnstileDialog: NUIWebDialogBase() {

    companion object {
        const val TAG: String = "NUITurnstileDialog"

        @JvmStatic
        fun newInstance(activity: Activity, webInfo: NUIWebInfo): NUITurnstileDialog {
            val dialog = NUITurnstileDialog()
            // Only the theme and the JSON text go into the arguments bundle; the dialog reads
            // webInfo back from this bundle in initContent.
            dialog.arguments = Bundle().apply {
                putInt("android:theme", NUIDialogBase.getToyDefaultTheme(activity))
                putString(KEY_WEB_INFO, NXPJsonUtil.toJsonString(webInfo))
            }
            // schemeActions is set on the instance rather than placed in the arguments, so the
            // bundle does not carry it.
            dialog.schemeActions = webInfo.schemeActions
            return dialog
        }
    }

    /**
     * The binding is inflated on first access, so an activity must already be attached by then or
     * activity!! throws.
     */
    private val binding: NuiTurnstileWebviewContainerBinding by lazy {
        NuiTurnstileWebviewContainerBinding.inflate(activity!!.layoutInflater)
    }

    override val screenName: String = TAG

    override fun createWindow(): NUIWebView {
        currentWebView = NUIWebView(activity!!).apply {
            // The client gets the same schemeActions and reports page events to this dialog as its
            // webViewListener.
            this.webViewClient = NUITurnstileWebViewClient(activity!!).apply {
                this.schemeActions = this@NUITurnstileDialog.schemeActions
                this.webViewListener = this@NUITurnstileDialog
            }
            this.chromeClient.delegate = this@NUITurnstileDialog
            this.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            this.webView.setBackgroundColor(Color.TRANSPARENT)
        }
        return currentWebView!!
    }

    override fun initContent(dialog: Dialog?) {
        // A missing entry falls back to "{}", but if the parse returns null the !! throws instead
        // of leaving webInfo empty.
        webInfo = NXPJsonUtil.fromObject(
            arguments!!.getString(KEY_WEB_INFO, "{}"),
            NUIWebInfo::class.java
        )!!

        setDialogContentView(binding.root)
        webViewContainer = binding.container
        webViewContainer?.addView(currentWebView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT)
        )
    }

    override fun activityCreated() {
        super.activityCreated()
        // The page is loaded only after the base hook has run, so the view is already set up for
        // loading.
        loadURL(webInfo.url)
    }

    override fun supportsEmbeddedMode(): Boolean {
        return false
    }
}
