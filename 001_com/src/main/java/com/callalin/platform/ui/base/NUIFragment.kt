/*
 * A child page of a navigation dialog. NUINavigationDialogBase.navigate hands itself to the page as
 * both controllers, so the page can set the title, go back or close, and show progress.
 */
package com.callalin.platform.ui.base

import android.app.Fragment
import com.callalin.platform.ui.interfaces.NUINavigation
import com.callalin.platform.ui.interfaces.NUIProgress

open class NUIFragment : Fragment() {
    var navigationController: NUINavigation? = null
    var progressController: NUIProgress? = null
}
