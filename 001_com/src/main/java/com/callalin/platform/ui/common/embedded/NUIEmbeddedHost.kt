/*
 * What the embedded controller asks of the fragment it works for: the activity it is attached to,
 * its dialog theme, and its back handling for the close keys.
 */
package com.callalin.platform.ui.common.embedded

import android.app.Activity

internal interface NUIEmbeddedHost {
    fun getEmbeddedHostActivity(): Activity?
    fun getEmbeddedHostTheme(): Int
    fun onEmbeddedBackPressed()
}
