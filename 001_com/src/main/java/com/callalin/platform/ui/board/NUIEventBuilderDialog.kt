/*
 * Shows a transparent, full-screen web page for an event and answers that page's JavaScript bridge
 * calls. newInstance sets the info, result listener and view model, and builds the request
 * headers. initContent stacks the web view and a floating close button, then registers this object
 * as the page's bridge. Bridge getters reply by evaluating a script built from the page's callback
 * name. Link, error and close outcomes reach the listener, and didDispatchClose keeps teardown
 * from adding a plain close after one. dialogScope moves UI work onto the main thread and is
 * cancelled on dismiss or view destruction.
 */
package com.callalin.platform.ui.board

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.callalin.core_ktx.core.extensions.dpToPx
import com.callalin.core_ktx.core.log.ToyLog
import com.callalin.core_ktx.core.log.model.Promotion
import com.callalin.core_ktx.core.utils.NXPUIUtil
import com.callalin.platform.ui.R
import com.callalin.platform.ui.base.NUIClickListener
import com.callalin.platform.ui.base.NUIDialogBase
import com.callalin.platform.ui.common.NUIAlertDialog
import com.callalin.platform.ui.model.NUIError
import com.callalin.platform.ui.util.NUILocaleManager
import com.callalin.platform.ui.web.NUIWebDialogBase
import com.callalin.platform.ui.web.NUIWebInfo
import com.callalin.platform.ui.web.jsinterface.NUIWebJavascriptInterface

import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class NUIEventBuilderDialog : NUIWebDialogBase(), NUIWebJavascriptInterface, NUIEventBuilderJSInterface {

    companion object {

        /**
         * Used when the page has not yet sent a valid layout by the time the close button is
         * created.
         */
        private val DEFAULT_CLOSE_BUTTON_LAYOUT = EventBuilderCloseButtonLayout(
            EventBuilderCloseButtonAnchor.TOP_RIGHT,
            22,
            12,
            48,
            48,
        )

        /**
         * Only the theme travels in the arguments bundle; the info, listener, view model and web
         * info are assigned directly on the new instance.
         */
        fun newInstance(
            activity: Activity,
            eventBuilderInfo: INUIEventBuilderInfo,
            url: String,
            listener: (
                code: String,
                msg: String?,
                meta: String?,
                pid: String?,
                linkType: Int,
            ) -> Unit,
        ) = NUIEventBuilderDialog().apply {
            this.eventBuilderInfo = eventBuilderInfo

            this.listener = listener
            // Must be assigned before webInfo is built below, because the headers are read from
            // this view model.
            this.viewModel = NUIEventBuilderViewModel(eventBuilderInfo)

            arguments = Bundle().apply {
                putInt(
                    "android:theme",
                    NUIDialogBase.getToyDefaultTheme(activity),
                )
            }

            this.webInfo = NUIWebInfo(url).apply {
                headers = viewModel.getDefaultHeader()
            }
        }
    }

    override val screenName: String = "EventBuilder"

    override val name: String
        get() = "Neon"

    lateinit var eventBuilderInfo: INUIEventBuilderInfo

    /**
     * Receives result code, message, meta, pid and numeric link type; code "0" with empty fields
     * is a plain close.
     */
    lateinit var listener: (
        code: String,
        msg: String?,
        meta: String?,
        pid: String?,
        linkType: Int,
    ) -> Unit

    lateinit var viewModel: NUIEventBuilderViewModel

    /**
     * Main.immediate runs launches already on the main thread without a re-post. SupervisorJob
     * keeps one failed child from cancelling the rest. Once cancelled, later launches never run
     * their bodies.
     */
    private val dialogScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Written on the main thread when the button is created and read from bridge-thread calls.
     */
    @Volatile
    private var btnClose: ImageButton? = null
    /**
     * Set from the bridge thread and read when the button is first laid out.
     */
    @Volatile
    private var closeButtonLayout: EventBuilderCloseButtonLayout? = null

    private var isCloseButtonUrlReceived: Boolean = false
    /** Set once the listener has had a result, so teardown adds no close after it. */
    private var didDispatchClose: Boolean = false

    override fun initContent(dialog: Dialog?) {
        super.initContent(dialog)

        // No background and no dim, so only the page's own pixels show; content also extends into
        // the display cutout with system bars hidden.
        dialog?.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setDimAmount(0f)
            NXPUIUtil.displayCutoutModeShortEdges(this)
            NXPUIUtil.hideSystemUI(this)
        }

        val contentParent = FrameLayout(activity).apply {
            setBackgroundColor(Color.TRANSPARENT)
            addView(
                currentWebView,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
        }.also {
            // Runs after the web view is added, so the button is a later child and draws above the
            // page.
            addControllerButton(contentParent = it)
        }

        setDialogContentView(
            contentParent,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        setWebViewContainer(contentParent)

        currentWebView.apply {
            addJavascriptInterface(this@NUIEventBuilderDialog)
            setBackground(Color.TRANSPARENT)

            // Fixes text at 100% so the page layout ignores the system font-size setting.
            webView.settings.textZoom = 100
            setWebViewClient(InitContentWebViewClient(this@NUIEventBuilderDialog, activity))
        }
    }

    private fun addControllerButton(contentParent: FrameLayout) {
        // Called on the main thread, so Main.immediate creates and adds the button synchronously,
        // then suspends only for the fallback wait.
        dialogScope.launch {
            val button = ImageButton(activity).apply {
                scaleType = ImageView.ScaleType.FIT_XY
                background = null
                setPadding(0,0,0,0)
                setOnClickListener(object : NUIClickListener() {
                    override fun onSwallowClick(view: View) {
                        dismiss()
                    }
                })
            }.also { btnClose = it }

            // Takes a layout the page may already have sent, otherwise the default.
            contentParent.addView(button, (closeButtonLayout ?: DEFAULT_CLOSE_BUTTON_LAYOUT).toFrameLayoutParams())

            // Fall back to the default close image if the page hasn't provided one in time.
            withContext(Dispatchers.IO) {
                delay(2000.milliseconds)
            }
            // If the scope is cancelled during the wait, this fallback never runs; if the page
            // sent an image URL first, its image is kept.
            if (isAdded) {
                if (!isCloseButtonUrlReceived) {
                    button.setImageResource(R.drawable.bg_eventbuilder_web_close_light)
                }
            }
        }
    }

    /**
     * Margins go on the two sides touching the anchor corner, so offsets measure inward from that
     * corner. For example, TOP_RIGHT with offsets 22 and 12 gives gravity top|right, right margin
     * 22dp and top margin 12dp.
     */
    private fun EventBuilderCloseButtonLayout.toFrameLayoutParams(): FrameLayout.LayoutParams {
        val offsetXPx = offsetXDp.toFloat().dpToPx().toInt()
        val offsetYPx = offsetYDp.toFloat().dpToPx().toInt()

        return FrameLayout.LayoutParams(
            widthDp.toFloat().dpToPx().toInt(),
            heightDp.toFloat().dpToPx().toInt()
        ).apply {
            when (anchor) {
                EventBuilderCloseButtonAnchor.TOP_LEFT -> {
                    gravity = Gravity.TOP or Gravity.LEFT
                    setMargins(offsetXPx, offsetYPx, 0, 0)
                }

                EventBuilderCloseButtonAnchor.TOP_RIGHT -> {
                    gravity = Gravity.TOP or Gravity.RIGHT
                    setMargins(0, offsetYPx, offsetXPx, 0)
                }

                EventBuilderCloseButtonAnchor.BOTTOM_LEFT -> {
                    gravity = Gravity.BOTTOM or Gravity.LEFT
                    setMargins(offsetXPx, 0, 0, offsetYPx)
                }

                EventBuilderCloseButtonAnchor.BOTTOM_RIGHT -> {
                    gravity = Gravity.BOTTOM or Gravity.RIGHT
                    setMargins(0, 0, offsetXPx, offsetYPx)
                }
            }
        }
    }

    private fun applyCloseButtonLayout(layout: EventBuilderCloseButtonLayout) {
        // Before the button exists this does nothing; the stored closeButtonLayout is then used
        // when it is created.
        val button = btnClose ?: return
        dialogScope.launch {
            button.layoutParams = layout.toFrameLayoutParams()
        }
    }

    private fun loadCloseButton(imageUrl: String? = null) {
        val button = btnClose ?: return
        dialogScope.launch {
            // Null or empty URLs show the default image straight away; otherwise Glide loads the
            // URL and shows the default image if loading fails.
            if (imageUrl.isNullOrEmpty().not()) {
                (activity?.takeIf { !it.isFinishing && !it.isDestroyed } ?: return@launch).also { activity ->
                    Glide.with(activity)
                        .load(imageUrl)
                        .error(R.drawable.bg_eventbuilder_web_close_light)
                        .into(button)
                }
            } else {
                button.setImageResource(R.drawable.bg_eventbuilder_web_close_light)
            }
        }
    }

    @JavascriptInterface
    override fun errorCallback(errorCode: String, message: String?, reqId: String?) {
        ToyLog.d(Promotion.EventBuilder, "errorCallback: $errorCode, $message")
        // errorCode must be a decimal integer string, since toInt throws on anything else.
        val eventBuilderErrorCode = EventBuilderErrorCode.from(errorCode.toInt())
        val finalMessage = when {
            // Text sent by the page wins; otherwise a localized message for the code is used.
            !message.isNullOrEmpty() -> message
            else -> EventBuilderErrorCode.errorMessage(eventBuilderErrorCode, activity)
        }
        // Only a web-requested close without text closes silently; every other case shows an
        // alert, and the result is reported only when confirm is tapped.
        if (eventBuilderErrorCode == EventBuilderErrorCode.CLOSE_BY_WEB && message.isNullOrEmpty()) {
            // Set before the listener runs so the dismiss-driven teardown does not report a
            // second, plain close.
            didDispatchClose = true
            listener.invoke(eventBuilderErrorCode.code.toString(), finalMessage, "", "", 0)
            dismiss()
        } else {
            dialogScope.launch {
                NUIAlertDialog(activity).apply {
                    setMessage("${finalMessage}\n(${eventBuilderErrorCode.code})")

                    setPositiveButton(NUILocaleManager.localizedContext(applicationContext).getString(R.string.confirm)) {
                        didDispatchClose = true
                        listener.invoke(eventBuilderErrorCode.code.toString(), finalMessage, "", "", 0)
                        this@NUIEventBuilderDialog.dismiss()
                    }
                }.show()
            }
        }
    }

    @JavascriptInterface
    override fun getUserInfo(callback: String) {
        ToyLog.d(Promotion.EventBuilder, "[EventBuilder] getUserInfo: $callback")
        // The value is returned to the page through the named JavaScript callback, not as the
        // method's return value.
        evaluateJavascript(makeJavaScript(callback, viewModel.userInfo))
    }

    @JavascriptInterface
    override fun getLocale(callback: String) {
        ToyLog.d(Promotion.EventBuilder, "[EventBuilder] getLocale: $callback")
        evaluateJavascript(makeJavaScript(callback, viewModel.locale))
    }

    @JavascriptInterface
    override fun getServerRegion(callback: String) {
        ToyLog.d(Promotion.EventBuilder, "[EventBuilder] getServerRegion: $callback")
        evaluateJavascript(makeJavaScript(callback, viewModel.serverRegion))
    }

    @JavascriptInterface
    override fun openLink(linkOptions: String, callback: String) {
        ToyLog.d(Promotion.EventBuilder, "[EventBuilder] openLink: $linkOptions, $callback")
        // The view model parses linkOptions and calls this lambda with the link type; each branch
        // returns an NUIError, with code 0 meaning success.
        val error = viewModel.openLink(activity!!, linkOptions) { linkType, url, meta, pid ->
            when (linkType) {
                EventBuilderLinkType.URL_WEBVIEW -> {
                    NUIWeb.showWeb(activity!!, NUIWebInfo(url))
                    NUIError(code = 0, message = "")
                }
                EventBuilderLinkType.URL_BROWSER -> {
                    // runCatching turns any launch failure, such as no app able to handle the URI,
                    // into NO_BROWSER_FOUND.
                    runCatching {
                        val uri = Uri.parse(url)
                        val browserIntent = Intent(Intent.ACTION_VIEW, uri).apply {
                            // A new task is requested so the browser opens outside this dialog's
                            // task.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                        activity.startActivity(browserIntent)
                        NUIError(code = 0, message = "")
                    }.getOrElse { e ->
                        ToyLog.e(Promotion.EventBuilder, "[EventBuilder] openLink failed: ${e.message}")
                        EventBuilderErrorCode.NO_BROWSER_FOUND.let { error ->
                            NUIError(code = error.code, message = EventBuilderErrorCode.errorMessage(error, activity!!))
                        }
                    }
                }
                // Purchase or meta links hand meta, pid and the link type's value to the listener
                // as success "0" and close the dialog.
                EventBuilderLinkType.META, EventBuilderLinkType.META_PURCHASED -> {
                    didDispatchClose = true
                    listener.invoke("0", "", meta, pid, linkType.value)
                    dismiss()
                    NUIError(code = 0, message = "")
                }
                else -> {
                    ToyLog.e(Promotion.EventBuilder, "[EventBuilder] openLink failed: invalid linkType($linkType)")
                    EventBuilderErrorCode.INVALID_LINK_TYPE.let { error ->
                        NUIError(code = error.code, message = EventBuilderErrorCode.errorMessage(error, activity!!))
                    }
                }
            }
        }

        // The page always receives the outcome first, even when an alert follows.
        evaluateJavascript(makeJavaScript(callback, viewModel.createOpenLinkCallbackJavaScript(error)))

        // Nonzero codes also get a native alert; its confirm reports the error and closes.
        if (error.code != 0) {
            dialogScope.launch {
                NUIAlertDialog(activity).apply {
                    setMessage("${error.message}\n(${error.code})")

                    setPositiveButton(NUILocaleManager.localizedContext(applicationContext).getString(R.string.confirm)) {
                        didDispatchClose = true
                        listener.invoke(error.code.toString(), error.message, "", "", 0)
                        this@NUIEventBuilderDialog.dismiss()
                    }
                }.show()
            }
        }
    }

    @JavascriptInterface
    override fun doNotShowToday(placementSlug: String, state: String, callback: String) {
        ToyLog.d(Promotion.EventBuilder, "[EventBuilder] doNotShowToday: placementSlug($placementSlug), state($state), callback($callback)")
        // The view model computes the reply from the placement slug and state.
        evaluateJavascript(makeJavaScript(callback, viewModel.doNotShowToday(placementSlug, state)))
    }

    @JavascriptInterface
    override fun getOptionalInfo(callback: String) {
        ToyLog.d(Promotion.EventBuilder, "[EventBuilder] getOptionalInfo: $callback")
        // Missing values are sent as "{}" so the page always gets JSON object text.
        evaluateJavascript(makeJavaScript(callback, eventBuilderInfo.optionalInfo.orEmptyJsonString()))
    }

    @JavascriptInterface
    override fun getBillingMeta(callback: String) {
        ToyLog.d(Promotion.EventBuilder, "[EventBuilder] getBillingMeta: $callback")
        evaluateJavascript(makeJavaScript(callback, eventBuilderInfo.billingMeta.orEmptyJsonString()))
    }

    @JavascriptInterface
    override fun getBillingServicePayload(callback: String) {
        ToyLog.d(Promotion.EventBuilder, "[EventBuilder] getBillingServicePayload: $callback")
        evaluateJavascript(makeJavaScript(callback, eventBuilderInfo.billingServicePayload.orEmptyJsonString()))
    }

    @JavascriptInterface
    override fun setCloseButtonImage(imageUrl: String) {
        ToyLog.d(Promotion.EventBuilder, "[EventBuilder] setCloseButtonImage: $imageUrl")
        // Set before loading so the two-second fallback cannot replace the page's image, even when
        // the URL is empty.
        isCloseButtonUrlReceived = true
        loadCloseButton(imageUrl)
    }

    @JavascriptInterface
    override fun setCloseButtonLayout(
        anchor: String,
        offsetX: Int,
        offsetY: Int,
        width: Int,
        height: Int,
    ) {
        ToyLog.d(
            Promotion.EventBuilder,
            "[EventBuilder] setCloseButtonLayout: anchor($anchor), offsetX($offsetX), offsetY($offsetY), width($width), height($height)",
        )

        val layout = viewModel.createCloseButtonLayout(
            anchor = anchor,
            offsetX = offsetX,
            offsetY = offsetY,
            width = width,
            height = height,
        ) ?: return

        // Kept so a button created later starts with this layout.
        closeButtonLayout = layout
        applyCloseButtonLayout(layout)
    }

    @Deprecated("Deprecated in Java")
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Cancelling an already cancelled scope has no effect, so both teardown paths may run.
        dialogScope.cancel()
    }

    @Deprecated("Deprecated in Java")
    override fun onDestroyView() {
        super.onDestroyView()
        dialogScope.cancel()
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun supportsEmbeddedMode(): Boolean = false

    /**
     * Runs after the base teardown so the listener sees a close only if no result was given.
     */
    override fun dispatchResultOnTeardown() {
        super.dispatchResultOnTeardown()
        dispatchClose()
    }

    private fun dispatchClose() {
        // Also skips instances whose listener was never set, which would otherwise throw on
        // access.
        if (didDispatchClose || !::listener.isInitialized) return
        didDispatchClose = true
        listener.invoke("0", "", "", "", 0)
    }

    /**
     * Treats both null and "" as missing.
     */
    private fun String?.orEmptyJsonString(): String = if (isNullOrEmpty()) "{}" else this
}
