/*
 * One page of the account menu. The dialog asks it for its view, wires its close button to the
 * dialog and hands it the back key.
 */
package com.callalin.platform.ui.auth.accountmenu.interfaces

import android.view.View
import com.callalin.platform.ui.auth.accountmenu.NUIAccountMenuDialog

interface NUIAccountMenuState {
    fun createView(dialog: NUIAccountMenuDialog): View

    fun setCloseButtonClickListener(listener: (View) -> Unit)

    fun onBackPressed(dialog: NUIAccountMenuDialog)
}
