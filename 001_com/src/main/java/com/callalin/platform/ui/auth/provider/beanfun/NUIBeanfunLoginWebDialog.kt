/*
 * Shows a Beanfun login page in a dialog and turns the login's callback redirect into an access
 * token and expiry string for a success listener, or, without a token, calls the fail listener.
 * initContent builds the legacy web layout before the base setup runs. getWebViewClient gives a
 * private client whatever success and fail listeners are set at that moment. The success, fail and
 * close wrappers each clear all three listeners before running the caller's code.
 */
package com.callalin.platform.ui.auth.provider.beanfun

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import com.callalin.core_ktx.core.log.ToyLog
import com.callalin.core_ktx.core.utils.NXPStringUtil
import com.callalin.platform.ui.R
import com.callalin.platform.ui.base.NUIDialogBase
import com.callalin.platform.ui.web.NUIWebDialogBase
import com.callalin.platform.ui.web.NUIWebInfo
import com.callalin.platform.ui.web.NUIWebViewClient

class NUIBeanfunLoginWebDialog : NUIWebDialogBase() {

    val TAG: String = "NUIBeanfunLoginWebDialog"
    override val screenName: String = TAG
    private var successListener: ((String, String) -> Unit)? = null
    private var failListener: (() -> Unit)? = null

    override fun initContent(dialog: Dialog?) {
        initLegacyWebView()

        super.initContent(dialog)
    }

    private fun initLegacyWebView() {
        setDialogContentView(R.layout.nui_common_web_legacy)

        webViewContainer = findViewById(R.id.webViewContainer)
        webViewContainer?.addView(currentWebView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))

        // INVISIBLE keeps the back button's layout space while hiding it.
        backButton = findViewById<Button>(R.id.backBtn)?.also {
            it.visibility = View.INVISIBLE
        }
        closeButton = findViewById(R.id.closeBtn)
    }

    internal override fun getWebViewClient(): NUIWebViewClient {
        // The client captures the listeners' current values, so a listener set later does not
        // reach an already created client.
        return BeanFunWebViewClient(applicationContext, successListener, failListener)
    }

    /**
     * @param listener 실행 전 등록된 listener 의존성을 제거 (메모리 릭 방지)
     */
    fun setSuccessListener(listener: (String, String) -> Unit) {
        // Releasing first means the dialog drops its references to the caller's lambdas before
        // running it.
        successListener = { accessToken, expiredAt ->
            releaseCallback()
            listener(accessToken, expiredAt)
        }
    }

    fun setFailListener(listener: () -> Unit) {
        failListener = {
            releaseCallback()
            listener()
        }
    }

    fun setCloseListener(listener: () -> Unit) {
        setCloseListener { _, _ ->
            releaseCallback()
            listener()
        }
    }

    /**
     * Passing null reaches the base class's nullable close listener setter, not the non-null
     * wrapper above.
     */
    private fun releaseCallback() {
        successListener = null
        failListener = null
        setCloseListener(null)
    }

    private class BeanFunWebViewClient(
        context: Context,
        var completionBlock: ((String, String) -> Unit)?,
        var failBlock: (() -> Unit)?
    ) : NUIWebViewClient(context) {
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            ToyLog.dd("shouldOverrideUrlLoading: ${request?.url}")

            // A null request becomes the string "null", which matches neither prefix and falls
            // through to the base client.
            val url: String = request?.url.toString()
            if (url.startsWith(BEANFUN_CALLBACK_URL) || url.startsWith(BEANFUN_CALLBACK_ALTERNATIVE_URL)) {
                // For example, "…/webapi/view?access_token=abc&expired_at=123" becomes
                // "access_token=abc&expired_at=123" for parsing; a URL without it gives no params.
                val tokenIndex = url.indexOf("access_token")
                val params = if (tokenIndex < 0) "" else url.substring(tokenIndex)
                val queryMap = NXPStringUtil.parseQueryString(params)

                // A missing key yields an empty string rather than null.
                val accessToken : String = queryMap["access_token"].orEmpty()
                val expiredAt:String = queryMap["expired_at"].orEmpty()

                // Without a token the login failed or was cancelled.
                if (accessToken.isEmpty()) failBlock?.invoke() else completionBlock?.invoke(accessToken, expiredAt)
                // Clearing the blocks means a repeated callback redirect won't report twice.
                // Returning true keeps the WebView from loading the callback URL.
                completionBlock = null
                failBlock = null

                return true
            }

            return super.shouldOverrideUrlLoading(view, request)
        }
    }

    companion object {
        private const val BEANFUN_CALLBACK_URL = "https://galaxy.beanfun.com/webapi/view"
        private const val BEANFUN_CALLBACK_ALTERNATIVE_URL = "https://galaxy.games.gamania.com/webapi/view"

        /**
         * The theme is stored in the arguments under "android:theme", and the web info is set
         * directly on the dialog.
         */
        fun newInstance(activity: Activity, webInfo: NUIWebInfo): NUIBeanfunLoginWebDialog {
            val dialog = NUIBeanfunLoginWebDialog()
            val bundle = Bundle().apply {
                putInt(
                    "android:theme",
                    NUIDialogBase.getToyDefaultTheme(activity)
                )
            }
            dialog.setWebInfo(webInfo)
            dialog.arguments = bundle
            return dialog
        }
    }
}
