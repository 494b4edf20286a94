/*
 * Picks how many of an item to buy: a label, and the quantity between a minus and a plus button.
 * The quantity starts at 1 and is kept between 1 and the maximum (9 unless set); a button that
 * cannot change it is disabled.
 */
package com.callalin.platform.ui.store.ui.view

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.callalin.platform.ui.R

class NUIStoreMultiQuantitySelectionView(context: Context) : NUIStoreMultiQuantityView(context) {
    private val quantityLabel = TextView(context).also(rows::addView)
    private val quantityText = TextView(context).apply { gravity = Gravity.CENTER }
    private val minusButton = button(R.id.minusButton).apply { text = "-"; setOnClickListener { quantity-- } }
    private val plusButton = button(R.id.plusButton).apply { text = "+"; setOnClickListener { quantity++ } }
    private var maxQuantity = 9

    var quantity: Int = 1
        private set(value) {
            field = value.coerceIn(1, maxQuantity)
            quantityText.text = field.toString()
            minusButton.isEnabled = field > 1
            plusButton.isEnabled = field < maxQuantity
        }

    init {
        rows.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(minusButton)
            addView(quantityText, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(plusButton)
        })
        quantity = 1
    }

    fun setQuantityLabel(text: String) {
        quantityLabel.text = text
    }

    fun setMaxQuantity(maxQuantity: Int) {
        this.maxQuantity = maxQuantity
        quantity = quantity
    }
}
