/*
 * The caution shown before a multi-quantity purchase: the header, the caution and a footer, with
 * cancel and purchase.
 */
package com.callalin.platform.ui.store.ui.view

import android.content.Context
import android.widget.TextView

class NUIStoreMultiQuantityPaymentCautionView(context: Context) : NUIStoreMultiQuantityView(context) {
    private val cautionText = TextView(context).also(rows::addView)
    private val footerText = TextView(context).also(rows::addView)

    fun setCautionDescription(text: String) {
        cautionText.text = text
    }

    fun setFooterDescription(text: String) {
        footerText.text = text
    }
}
