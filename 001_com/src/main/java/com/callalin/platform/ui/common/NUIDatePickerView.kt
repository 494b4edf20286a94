/*
 * A month and year picker with a confirm and a cancel button (layout nui_date_picker_view). The
 * years run from 1900 to this year and the months from 1 to 12; both start at today's. Confirm
 * gives the listener the picked year and month (1-based), cancel calls onCancel.
 */
package com.callalin.platform.ui.common

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.NumberPicker
import com.callalin.platform.ui.R
import java.util.Calendar

open class NUIDatePickerView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    interface NXPDatePickerListener {
        fun onConfirm(year: Int, month: Int)
        fun onCancel()
    }

    private var listener: NXPDatePickerListener? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        val today = Calendar.getInstance()
        val yearPicker = findViewById<NumberPicker>(R.id.yearPicker)!!.apply {
            minValue = 1900
            maxValue = today.get(Calendar.YEAR)
            value = maxValue
        }
        val monthPicker = findViewById<NumberPicker>(R.id.monthPicker)!!.apply {
            minValue = 1
            maxValue = 12
            value = today.get(Calendar.MONTH) + 1
        }
        findViewById<View>(R.id.confirmButton)!!.setOnClickListener {
            listener?.onConfirm(yearPicker.value, monthPicker.value)
        }
        findViewById<View>(R.id.cancelButton)!!.setOnClickListener { listener?.onCancel() }
    }

    fun setOnDatePickerListener(listener: NXPDatePickerListener?) {
        this.listener = listener
    }
}
