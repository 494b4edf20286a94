/*
 * The page the account menu opens on, in the form its opening states share: a title, a message
 * about the account and a button to the change page (NUIAccountMenuChangeState). Back closes the
 * menu, which then reports the cancel.
 */
package com.callalin.platform.ui.auth.accountmenu.implement

import android.content.Context
import android.view.View
import android.widget.TextView
import com.callalin.core.session.NXToySessionManager
import com.callalin.platform.ui.R
import com.callalin.platform.ui.auth.accountmenu.NUIAccountMenuDialog
import com.callalin.platform.ui.auth.accountmenu.interfaces.NUIAccountMenuState
import com.callalin.platform.ui.base.NUIClickListener

abstract class NUIAccountMenuPage(private val titleRes: Int, private val buttonRes: Int) : NUIAccountMenuState {
    protected var dialog: NUIAccountMenuDialog? = null
    protected var view: View? = null

    protected abstract fun message(context: Context): String

    override fun createView(dialog: NUIAccountMenuDialog): View {
        this.dialog = dialog
        return dialog.supportLayoutInflater.inflate(R.layout.nui_account_menu_view, null).also { page ->
            page.findViewById<TextView>(R.id.title)!!.setText(titleRes)
            page.findViewById<TextView>(R.id.accountMenuMessage)!!.text = message(page.context)
            page.findViewById<TextView>(R.id.changeAccountButton)!!.apply {
                setText(buttonRes)
                setOnClickListener(object : NUIClickListener() {
                    override fun onSwallowClick(v: View) = dialog.changeState(NUIAccountMenuChangeState())
                })
            }
            view = page
        }
    }

    override fun setCloseButtonClickListener(listener: (View) -> Unit) {
        view?.findViewById<View>(R.id.closeBtn)?.setOnClickListener { listener(it) }
    }

    override fun onBackPressed(dialog: NUIAccountMenuDialog) = dialog.dismissDialog()

    /** The signed-in user's ID, or "" when nobody is signed in. */
    protected fun userId(): String = NXToySessionManager.getInstance().session.userId.orEmpty()
}
