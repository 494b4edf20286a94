/*
 * Formats strings under Locale.US so output doesn't vary with device locale.
 */
package com.callalin.datasdk.util

import java.util.Locale

@Suppress("unused")
object NXDStringUtil {

    @JvmStatic
    fun formatWithUSLocale(format: String, vararg args: Any?): String {
        return format.format(Locale.US, *args)
    }

}
