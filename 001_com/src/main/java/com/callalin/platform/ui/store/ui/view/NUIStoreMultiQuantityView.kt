/*
 * The frame the two multi-quantity store views share: a card with the header text, the view's own
 * rows, and the cancel and purchase buttons (ids cancelButton and purchaseButton). A click listener
 * set on the view goes to both buttons, so the dialog tells them apart by id.
 */
package com.callalin.platform.ui.store.ui.view

import android.content.Context
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.callalin.platform.ui.R

abstract class NUIStoreMultiQuantityView(context: Context) : LinearLayout(context) {
    private val headerText = TextView(context)
    private val cancelButton = button(R.id.cancelButton)
    private val purchaseButton = button(R.id.purchaseButton)

    /** The view's own rows, between the header and the buttons. */
    protected val rows = LinearLayout(context).apply { orientation = VERTICAL }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        val card = LinearLayout(context).apply {
            orientation = VERTICAL
            setBackgroundResource(R.drawable.nui_dialog_background)
            val padding = resources.getDimensionPixelSize(R.dimen.nui_dialog_padding)
            setPadding(padding, padding, padding, padding)
            addView(headerText)
            addView(rows)
            addView(LinearLayout(context).apply {
                addView(cancelButton, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                addView(purchaseButton, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            })
        }
        addView(card, LayoutParams(resources.getDimensionPixelSize(R.dimen.nui_dialog_width), LayoutParams.WRAP_CONTENT))
    }

    protected fun button(id: Int) = Button(context, null, 0, R.style.NUIButton).apply { this.id = id }

    fun setHeaderDescription(text: String) {
        headerText.text = text
    }

    fun setCancelButtonText(text: String) {
        cancelButton.text = text
    }

    fun setPurchaseButtonText(text: String) {
        purchaseButton.text = text
    }

    override fun setOnClickListener(listener: OnClickListener?) {
        cancelButton.setOnClickListener(listener)
        purchaseButton.setOnClickListener(listener)
    }
}
