package com.callalin.platform.ui.auth.accountmenu.implement

import android.app.Activity
import android.content.Context
import com.callalin.platform.ui.R

/**
 * The menu of a Play Now (guest) session: it asks the user to link an account, through the change
 * page. A configuration change rebuilds the page for the new configuration.
 */
class NUIAccountMenuPlayNowState : NUIAccountMenuPage(R.string.nui_account_menu_playnow_title, R.string.nui_account_menu_link) {
    override fun message(context: Context): String = context.getString(R.string.nui_account_menu_playnow_message)

    fun onConfigurationChanged(activity: Activity) {
        dialog?.changeState(this)
    }
}
