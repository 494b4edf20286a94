/*
 * The change page: one button per login type the menu was given (KEY_MEMBERSHIP), but the one the
 * current account used (KEY_FORMER_LOGIN_TYPE). A tap shows the dialog's progress and has the host
 * sign in with that type (NUILoginViewDelegate); a success is the menu's result and closes it, a
 * failure leaves the page for another try. Back returns to the page the menu opened on
 * (KEY_INITIAL_STATE), except while a sign-in runs.
 */
package com.callalin.platform.ui.auth.accountmenu.implement

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.callalin.core.requestpostman.constants.NXToyErrorCode
import com.callalin.core.requestpostman.constants.NXToyLoginType
import com.callalin.core.requestpostman.constants.NXToyRequestTag
import com.callalin.platform.ui.R
import com.callalin.platform.ui.auth.accountmenu.NUIAccountMenuDialog
import com.callalin.platform.ui.auth.accountmenu.NUIAccountMenuDialog.AccountMenuInitialState
import com.callalin.platform.ui.auth.accountmenu.interfaces.NUIAccountMenuState
import com.callalin.platform.ui.base.NUIClickListener

class NUIAccountMenuChangeState : NUIAccountMenuState {
    private var dialog: NUIAccountMenuDialog? = null
    private var view: View? = null

    override fun createView(dialog: NUIAccountMenuDialog): View {
        this.dialog = dialog
        val inflater = dialog.supportLayoutInflater
        val page = inflater.inflate(R.layout.nui_account_menu_change_view, null)
        page.findViewById<TextView>(R.id.title)!!.setText(R.string.nui_account_menu_change)
        page.findViewById<View>(R.id.backBtn)!!.setOnClickListener { onBackPressed(dialog) }

        val list = page.findViewById<LinearLayout>(R.id.loginTypeList)!!
        val formerLoginType = dialog.arguments.getInt(NUIAccountMenuDialog.KEY_FORMER_LOGIN_TYPE)
        for (loginType in dialog.arguments.getIntegerArrayList(NUIAccountMenuDialog.KEY_MEMBERSHIP).orEmpty()) {
            if (loginType == formerLoginType) continue
            val name = NXToyLoginType.entries.firstOrNull { it.value == loginType }?.name?.removePrefix("LoginType")
            list.addView(Button(page.context, null, 0, R.style.NUIButton).apply {
                text = page.context.getString(R.string.nui_account_menu_login_with, name ?: loginType.toString())
                setOnClickListener(object : NUIClickListener() {
                    override fun onSwallowClick(v: View) = login(dialog, loginType)
                })
            })
        }
        view = page
        return page
    }

    private fun login(dialog: NUIAccountMenuDialog, loginType: Int) {
        dialog.progressView.visibility = View.VISIBLE
        dialog.loginViewDelegate.login(dialog.activity, loginType) { result ->
            dialog.progressView.visibility = View.GONE
            if (result.errorCode == NXToyErrorCode.SUCCESS.code) {
                result.requestTag = NXToyRequestTag.ShowAccountMenu.value
                dialog.getToyResultListener().onResult(result)
                dialog.dismissDialog()
            }
        }
    }

    override fun setCloseButtonClickListener(listener: (View) -> Unit) {
        view?.findViewById<View>(R.id.closeBtn)?.setOnClickListener { listener(it) }
    }

    override fun onBackPressed(dialog: NUIAccountMenuDialog) {
        if (dialog.progressView.visibility == View.VISIBLE) return
        val initialState = dialog.arguments.getString(NUIAccountMenuDialog.KEY_INITIAL_STATE).orEmpty()
        dialog.changeState(
            when (AccountMenuInitialState.fromString(initialState)) {
                AccountMenuInitialState.GENERAL_STATE -> NUIAccountMenuInitialState()
                AccountMenuInitialState.PLAYNOW_STATE -> NUIAccountMenuPlayNowState()
                AccountMenuInitialState.GAMANIA_STATE -> NUIAccountMenuGamaniaState()
            }
        )
    }

    /** Rebuilds the page for the new configuration. */
    fun onConfigurationChanged(activity: Activity) {
        dialog?.changeState(this)
    }
}
