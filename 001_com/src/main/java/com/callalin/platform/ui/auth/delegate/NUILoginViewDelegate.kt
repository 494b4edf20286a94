/*
 * The host's sign-in, which the account menu calls when the user picks a login type: the host signs
 * in with that type and answers the listener once (errorCode 0 on success).
 */
package com.callalin.platform.ui.auth.delegate

import android.app.Activity
import com.callalin.platform.ui.legacy.compatible.NUILegacyListener

fun interface NUILoginViewDelegate {
    fun login(activity: Activity, loginType: Int, listener: NUILegacyListener)
}
