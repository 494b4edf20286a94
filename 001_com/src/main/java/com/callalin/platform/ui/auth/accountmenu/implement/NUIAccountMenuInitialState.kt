package com.callalin.platform.ui.auth.accountmenu.implement

import android.content.Context
import com.callalin.platform.ui.R

/** The general account menu: who is signed in, and a way to change the account. */
class NUIAccountMenuInitialState : NUIAccountMenuPage(R.string.nui_account_menu_title, R.string.nui_account_menu_change) {
    override fun message(context: Context): String = context.getString(R.string.nui_account_menu_signed_in, userId())
}
