/*
 * Matches the platform's web pages to the app's color system: the page URL gets the query
 * parameter colorSystem, "dark" when the activity shows night colors, else "light".
 */
package com.callalin.platform.ui.util

import android.app.Activity
import android.content.res.Configuration
import android.net.Uri

object NUIThemeUtils {
    @JvmStatic
    fun toCurrentColorSystemUrl(url: String, activity: Activity): String {
        val night = activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        return Uri.parse(url).buildUpon().appendQueryParameter("colorSystem", if (night) "dark" else "light").build().toString()
    }
}
