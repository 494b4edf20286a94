/*
 * Lets the user pick a purchase quantity in a dialog and hands it to the purchase callback, or
 * reports cancel, through callbacks set after newInstance. newInstance stores the maximum in the
 * arguments. createView reads it back, builds the selection view and keeps it in selectionView, so
 * the purchase click can read the chosen quantity. Purchase is dispatched before dismiss, and
 * dispatchResultOnTeardown turns any other exit into cancel unless a result has already gone out.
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
import com.callalin.platform.ui.store.ui.view.NUIStoreMultiQuantitySelectionView
import com.callalin.platform.ui.util.NUILocaleManager

class NUIStoreMultiQuantitySelectionDialog : NUIDialogBase() {

    private var purchaseButtonCallback: ((Int) -> Unit)? = null
    private var cancelButtonCallback: (() -> Unit)? = null
    /**
     * Assigned at the end of createView, before the view can deliver a click, so the purchase
     * handler reads it without a null check.
     */
    private lateinit var selectionView: NUIStoreMultiQuantitySelectionView
    private var didDispatchResult: Boolean = false

    private val onSwallowClickListener = object : NUIClickListener() {
        override fun onSwallowClick(view: View) {
            if (view.id == R.id.cancelButton) {
                dismiss()
            } else if (view.id == R.id.purchaseButton) {
                // The quantity is read at click time from the current view, which after a
                // configuration change is the rebuilt one.
                dispatchPurchase(selectionView.quantity)
                dismiss()
            }
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        return createView(inflater.context)
    }

    private fun createView(context: Context): View {
        return NUIStoreMultiQuantitySelectionView(context).apply {
            val localizedContext = NUILocaleManager.localizedContext(applicationContext)

            setHeaderDescription(
                String.format(
                    "%s\n%s",
                    localizedContext.getString(R.string.npres_store_multi_quantity_common_header_description),
                    localizedContext.getString(R.string.npres_store_multi_quantity_selection_header_description),
                ),
            )

            setQuantityLabel(
                localizedContext.getString(R.string.npres_store_common_quantity_label),
            )

            setCancelButtonText(
                localizedContext.getString(R.string.npres_cancel),
            )

            setPurchaseButtonText(
                localizedContext.getString(R.string.npres_store_common_purchase),
            )

            setOnClickListener(onSwallowClickListener)

            // A missing key reads as 0. Only 1 through 9 are applied, so 0 or, for example, 12
            // leaves the view's own maximum in place.
            val maxQuantity = arguments.getInt(KEY_MAX_QUANTITY)
            if (maxQuantity in 1..9) {
                setMaxQuantity(maxQuantity)
            }

            this@NUIStoreMultiQuantitySelectionDialog.selectionView = this
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // The rebuilt view does not get the previously chosen quantity; it gets only the stored
        // maximum and the strings.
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

    private fun dispatchPurchase(quantity: Int) {
        val callback = purchaseButtonCallback ?: return
        purchaseButtonCallback = null
        // Set only when a callback exists. With no purchase callback, a purchase tap leaves it
        // false, and teardown may then send cancel.
        didDispatchResult = true
        callback.invoke(quantity)
    }

    private fun dispatchCancel() {
        val callback = cancelButtonCallback ?: return
        cancelButtonCallback = null
        didDispatchResult = true
        callback.invoke()
    }

    fun setPurchaseButtonCallback(callback: (Int) -> Unit) {
        purchaseButtonCallback = callback
    }

    fun setCancelButtonCallback(callback: () -> Unit) {
        cancelButtonCallback = callback
    }

    companion object {
        const val TAG: String = "NXPStoreMultiQuantitySelectionDialog"

        private const val KEY_MAX_QUANTITY = "maxQuantity"

        fun newInstance(
            activity: Activity,
            maxQuantity: Int,
        ): NUIStoreMultiQuantitySelectionDialog {
            val dialog = NUIStoreMultiQuantitySelectionDialog()
            val args = Bundle()
            args.putInt("android:theme", NUIDialogBase.getToyDefaultTheme(activity))
            // The arguments bundle holds the theme and the maximum, while the callbacks live only
            // in fields.
            args.putInt(KEY_MAX_QUANTITY, maxQuantity)
            dialog.arguments = args
            return dialog
        }
    }
}
