/*
 * Base of the platform's web dialogs. createView makes the first window (createWindow: an
 * NUIWebView whose page client, from getWebViewClient, gets schemeActions and reports to this
 * dialog, and whose chrome client asks this dialog for the windows the page opens), then runs
 * initContent. A subclass's initContent lays out its views, puts currentWebView into
 * webViewContainer and calls this one, which wires the close and back buttons and loads
 * webInfo's URL with its headers. Back goes back in the page, then closes windows the page
 * opened, then closes the dialog. Closing reports screenName to the close listener once.
 */
package com.callalin.platform.ui.web

import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import com.callalin.core.requestpostman.constants.NXToyRequestTag
import com.callalin.core.util.NXActivityUtil
import com.callalin.platform.ui.base.NUIClickListener
import com.callalin.platform.ui.base.NUIDialogBase
import kr.co.callalin.mdev.android.web.NXPSchemeAction

abstract class NUIWebDialogBase : NUIDialogBase(), NUIWebViewClient.WebViewListener, NUIWebChromeClient.Delegate {

    companion object {
        const val KEY_WEB_INFO: String = "web_info"
    }

    abstract val screenName: String

    @JvmField
    var webInfo: NUIWebInfo = NUIWebInfo()

    var schemeActions: List<NXPSchemeAction>? = null

    /** The window on top: the one the page opened last, else the first. */
    protected lateinit var currentWebView: NUIWebView

    @JvmField
    protected var webViewContainer: ViewGroup? = null
    protected var backButton: View? = null
    protected var closeButton: View? = null

    private val windows = ArrayList<NUIWebView>()
    private var closeListener: ((screenName: String, requestTag: Int) -> Unit)? = null

    fun setWebInfo(webInfo: NUIWebInfo) {
        this.webInfo = webInfo
        schemeActions = webInfo.schemeActions
    }

    fun setWebViewContainer(container: ViewGroup?) {
        webViewContainer = container
    }

    /** Called once when the dialog closes, with screenName and NXToyRequestTag.CloseWeb's value. */
    fun setCloseListener(listener: ((screenName: String, requestTag: Int) -> Unit)?) {
        closeListener = listener
    }

    internal open fun getWebViewClient(): NUIWebViewClient = NUIWebViewClient(activity)

    open fun createWindow(): NUIWebView {
        currentWebView = NUIWebView(activity).apply {
            webViewClient = this@NUIWebDialogBase.getWebViewClient().also {
                it.schemeActions = schemeActions
                it.webViewListener = this@NUIWebDialogBase
            }
            chromeClient.delegate = this@NUIWebDialogBase
        }
        return currentWebView
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View? {
        windows.add(createWindow())
        initContent(dialog)
        return view
    }

    open fun initContent(dialog: Dialog?) {
        closeButton?.setOnClickListener(object : NUIClickListener() {
            override fun onSwallowClick(v: View) = dismiss()
        })
        backButton?.setOnClickListener(object : NUIClickListener() {
            override fun onSwallowClick(v: View) = onBackPressed()
        })
        loadURL(webInfo.url)
    }

    fun loadURL(url: String) {
        currentWebView.webView.loadUrl(url, webInfo.headers)
    }

    /** Runs the script in the current window, on the main thread (page bridges call from their own). */
    fun evaluateJavascript(script: String) {
        NXActivityUtil.runOnUiThread { currentWebView.webView.evaluateJavascript(script, null) }
    }

    override fun onPageFinished(view: WebView, url: String?) {
        backButton?.visibility = if (view.canGoBack() || windows.size > 1) View.VISIBLE else View.INVISIBLE
    }

    override fun onCreateWindow(): NUIWebView? {
        val container = webViewContainer ?: return null
        return createWindow().also {
            windows.add(it)
            container.addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    /** Closing a window the page opened shows the one under it; closing the first closes the dialog. */
    override fun onCloseWindow(window: WebView) {
        val closing = windows.lastOrNull { it.webView === window } ?: return
        if (closing === windows.first()) {
            dismiss()
            return
        }
        windows.remove(closing)
        webViewContainer?.removeView(closing)
        closing.webView.destroy()
        currentWebView = windows.last()
        onPageFinished(currentWebView.webView, currentWebView.webView.url)
    }

    override fun onBackPressed() {
        val window = if (windows.isEmpty()) null else currentWebView.webView
        when {
            window != null && window.canGoBack() -> window.goBack()
            window != null && windows.size > 1 -> onCloseWindow(window)
            else -> super.onBackPressed()
        }
    }

    override fun dispatchResultOnTeardown() {
        val listener = closeListener ?: return
        closeListener = null
        listener(screenName, NXToyRequestTag.CloseWeb.value)
    }
}
