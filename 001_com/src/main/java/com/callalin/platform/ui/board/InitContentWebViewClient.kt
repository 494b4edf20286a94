/*
 * The event builder dialog's page client, set when its content is laid out: the web dialogs' client,
 * reporting each page's end to the dialog.
 */
package com.callalin.platform.ui.board

import android.app.Activity
import com.callalin.platform.ui.web.NUIWebViewClient

internal class InitContentWebViewClient(dialog: NUIEventBuilderDialog, activity: Activity) : NUIWebViewClient(activity) {
    init {
        schemeActions = dialog.schemeActions
        webViewListener = dialog
    }
}
