/*
 * A progress overlay (layout nx_progressbar_big_style: a big spinner over a dimmed area). It takes
 * the touches while shown, so the content under it cannot be used.
 */
package com.callalin.platform.ui.common

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.callalin.platform.ui.R

class NUIProgressBar(context: Context) : FrameLayout(context) {
    init {
        LayoutInflater.from(context).inflate(R.layout.nx_progressbar_big_style, this, true)
        isClickable = true
    }
}
