/*
 * Shows a caution dialog before a multi-quantity purchase and reports the user's choice through
 * one of two callbacks set after newInstance. The purchase button fires the purchase callback and
 * then dismisses, and dispatchResultOnTeardown turns every other way out into the cancel callback.
 * didDispatchResult and the clearing of each callback before it runs keep a callback from running
 * twice and stop the teardown cancel once a result has gone out.
 */
package com.callalin.platform.ui.store.ui

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.callalin.platform.ui.R
import com.callalin.platform.ui.base.NUIClickListener
import com.callalin.platform.ui.base.NUIDialogBase
import com.callalin.platform.ui.store.ui.view.NUIStoreMultiQuantityPaymentCautionView
import com.callalin.platform.ui.util.NUILocaleManager

class NUIStoreMultiQuantityPaymentCautionDialog : NUIDialogBase() {

    private var purchaseButtonCallback: (() -> Unit)? = null
    private var cancelButtonCallback: (() -> Unit)? = null
    /**
     * Set only when a callback actually runs; a dispatch with no callback leaves it false. For
     * example, if purchase is tapped with no purchase callback set, nothing runs, and teardown
     * then calls the cancel callback if one is set.
     */
    private var didDispatchResult: Boolean = false
    private var cautionView: NUIStoreMultiQuantityPaymentCautionView? = null

    private val onSwallowClickListener = object : NUIClickListener() {
        override fun onSwallowClick(view: View) {
            // The cancel button invokes no callback here; its result is left to
            // dispatchResultOnTeardown.
            if (view.id == R.id.cancelButton) {
                dismiss()
            } else if (view.id == R.id.purchaseButton) {
                // Dispatching before dismiss sets didDispatchResult first, so the teardown hook
                // does not add a cancel after the purchase.
                dispatchPurchase()
                dismiss()
            }
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        return createView(inflater.context)
    }

    private fun createView(context: Context): View {
        return NUIStoreMultiQuantityPaymentCautionView(context).apply {
            // All texts are read from NUILocaleManager's localized context, not the view's own
            // context. The header joins the shared line and the caution line with a newline.
            val localizedContext = NUILocaleManager.localizedContext(applicationContext)

            setHeaderDescription(
                String.format(
                    "%s\n%s",
                    localizedContext.getString(R.string.npres_store_multi_quantity_common_header_description),
                    localizedContext.getString(R.string.npres_store_multi_quantity_caution_header_description),
                ),
            )

            setCautionDescription(
                localizedContext.getString(R.string.npres_store_multi_quantity_caution_description),
            )

            setFooterDescription(
                localizedContext.getString(R.string.npres_store_multi_quantity_caution_footer_description),
            )

            setCancelButtonText(
                localizedContext.getString(R.string.npres_cancel),
            )

            setPurchaseButtonText(
                localizedContext.getString(R.string.npres_store_common_purchase),
            )

            setOnClickListener(onSwallowClickListener)

            cautionView = this
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Builds a fresh view with the strings read again and installs it, and cautionView now
        // points at the new view.
        setDialogContentView(createView(supportLayoutInflater.context))
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun dispatchResultOnTeardown() {
        if (didDispatchResult) {
            return
        }

        dispatchCancel()
    }

    private fun dispatchPurchase() {
        // Clearing the callback before invoking it means a second call returns early, even while
        // the first callback is still running.
        val callback = purchaseButtonCallback ?: return
        purchaseButtonCallback = null
        didDispatchResult = true
        callback.invoke()
    }

    private fun dispatchCancel() {
        val callback = cancelButtonCallback ?: return
        cancelButtonCallback = null
        didDispatchResult = true
        callback.invoke()
    }

    fun setPurchaseButtonCallback(callback: () -> Unit) {
        purchaseButtonCallback = callback
    }

    fun setCancelButtonCallback(callback: () -> Unit) {
        cancelButtonCallback = callback
    }

    companion object {
        const val TAG: String = "NXPStoreMultiQuantityPaymentCautionDialog"

        fun newInstance(
            activity: Activity,
        ): NUIStoreMultiQuantityPaymentCautionDialog {
            val dialog = NUIStoreMultiQuantityPaymentCautionDialog()
            val args = Bundle()
            args.putInt("android:theme", NUIDialogBase.getToyDefaultTheme(activity))
            dialog.arguments = args
            return dialog
        }
    }
}
