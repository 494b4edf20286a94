/*
 * Facts about the device the SDK runs on.
 */
package com.callalin.core_ktx.core.android

object NXPDevice {
    /**
     * The app set ID comes from Google Play services' app set API, which this program does not
     * include, so there is none.
     */
    fun getAppSetId(): String? = null
}
