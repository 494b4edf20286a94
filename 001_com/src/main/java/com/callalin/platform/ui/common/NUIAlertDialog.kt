/*
 * A message with up to two buttons over the activity. A button closes the alert and then runs its
 * listener (none: it only closes); the positive one also takes a plain function. The alert cannot
 * be cancelled otherwise, so one of its buttons always answers it.
 */
package com.callalin.platform.ui.common

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import com.callalin.platform.ui.base.NUIClickListener

class NUIAlertDialog(private val activity: Activity) {
    private var message: String? = null
    private var positive: Pair<String, NUIClickListener?>? = null
    private var negative: Pair<String, NUIClickListener?>? = null

    fun setMessage(message: String) {
        this.message = message
    }

    fun setPositiveButton(text: String, listener: NUIClickListener?) {
        positive = text to listener
    }

    fun setPositiveButton(text: String, onClick: () -> Unit) = setPositiveButton(text, object : NUIClickListener() {
        override fun onSwallowClick(v: View) = onClick()
    })

    fun setNegativeButton(text: String, listener: NUIClickListener?) {
        negative = text to listener
    }

    fun show() {
        val dialog = AlertDialog.Builder(activity).setMessage(message).setCancelable(false).apply {
            positive?.let { setPositiveButton(it.first, null) }
            negative?.let { setNegativeButton(it.first, null) }
        }.show()
        for ((which, button) in listOf(DialogInterface.BUTTON_POSITIVE to positive, DialogInterface.BUTTON_NEGATIVE to negative)) {
            val listener = button?.second
            dialog.getButton(which)?.setOnClickListener { v ->
                dialog.dismiss()
                listener?.onClick(v)
            }
        }
    }
}
