package com.callalin.platform.ui.auth.accountmenu.implement

import android.content.Context
import android.view.View
import com.callalin.platform.ui.R

/** The menu in the Gamania sign-in environment: the Gamania account signed in, and a way to change it. */
class NUIAccountMenuGamaniaState : NUIAccountMenuPage(R.string.nui_account_menu_gamania_title, R.string.nui_account_menu_change) {
    override fun message(context: Context): String = context.getString(R.string.nui_account_menu_signed_in, userId())

    /** Called once the menu has left this page: its old view's buttons no longer reach the dialog. */
    fun onDestroyView() {
        view?.findViewById<View>(R.id.changeAccountButton)?.setOnClickListener(null)
        view?.findViewById<View>(R.id.closeBtn)?.setOnClickListener(null)
        view = null
        dialog = null
    }
}
