/*
 * Facts about Google Play Games on PC, where the app runs on a computer.
 */
package com.callalin.core_ktx.core.utils

import android.content.Context

object NXPGooglePlayGamesUtil {
    /** The system feature that Google Play Games on PC declares. */
    private const val HPE_FEATURE = "com.google.android.play.feature.HPE_EXPERIENCE"

    @JvmStatic
    fun isHpePlatform(context: Context): Boolean = context.packageManager.hasSystemFeature(HPE_FEATURE)
}
