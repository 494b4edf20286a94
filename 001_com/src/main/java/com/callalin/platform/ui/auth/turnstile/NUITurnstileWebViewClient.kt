/*
 * The turnstile page's client: the web dialogs' client (the caller's scheme actions, pages in the
 * view, other schemes to their apps), opening those apps from the dialog's activity.
 */
package com.callalin.platform.ui.auth.turnstile

import android.app.Activity
import com.callalin.platform.ui.web.NUIWebViewClient

class NUITurnstileWebViewClient(activity: Activity) : NUIWebViewClient(activity)
