/*
 * Density-independent pixels (dp) to the screen's pixels.
 */
package com.callalin.core_ktx.core.extensions

import android.content.res.Resources

fun Float.dpToPx(): Float = this * Resources.getSystem().displayMetrics.density
