/*
 * The web dialogs' page client. A URL that starts one of schemeActions' schemes goes to that
 * action instead of the web view; http(s) and about: pages load in the view; any other scheme
 * (market:, tel:, ...) is opened by the app that takes it, or dropped when none does. The end of
 * each page is reported to webViewListener (the dialog).
 */
package com.callalin.platform.ui.web

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.callalin.core_ktx.core.log.ToyLog
import kr.co.callalin.mdev.android.web.NXPSchemeAction

open class NUIWebViewClient(protected val context: Context) : WebViewClient() {

    interface WebViewListener {
        fun onPageFinished(view: WebView, url: String?)
    }

    var schemeActions: List<NXPSchemeAction>? = null
    var webViewListener: WebViewListener? = null

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString() ?: return false
        if (NXPSchemeAction.dispatch(schemeActions, url)) return true
        if (url.startsWith("http") || url.startsWith("about:")) return false

        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        } catch (e: ActivityNotFoundException) {
            ToyLog.dd("no app for $url")
        }
        return true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        view?.let { webViewListener?.onPageFinished(it, url) }
    }
}
