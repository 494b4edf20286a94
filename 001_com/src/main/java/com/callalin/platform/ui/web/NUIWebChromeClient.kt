/*
 * The web dialogs' chrome client: a window the page opens (window.open) is made by the delegate
 * (the dialog, through createWindow) and one the page closes is closed by it.
 */
package com.callalin.platform.ui.web

import android.os.Message
import android.webkit.WebChromeClient
import android.webkit.WebView

open class NUIWebChromeClient : WebChromeClient() {

    interface Delegate {
        /** The new window, or null to refuse it. */
        fun onCreateWindow(): NUIWebView?
        fun onCloseWindow(window: WebView)
    }

    var delegate: Delegate? = null

    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        val window = delegate?.onCreateWindow() ?: return false
        (resultMsg?.obj as? WebView.WebViewTransport)?.webView = window.webView
        resultMsg?.sendToTarget()
        return true
    }

    override fun onCloseWindow(window: WebView?) {
        window?.let { delegate?.onCloseWindow(it) }
    }
}
