/*
 * What a web dialog shows: the page's URL, the headers sent with it, the title bar and its title,
 * and the scheme actions the page may call. Dialogs may carry it as JSON (NXPJsonUtil), without
 * the scheme actions (transient), which they take from the instance.
 */
package com.callalin.platform.ui.web

import kr.co.callalin.mdev.android.web.NXPSchemeAction

class NUIWebInfo(var url: String = "") {
    var headers: Map<String, String> = emptyMap()
    var hasTitleBar: Boolean = true
    var title: String? = null

    @Transient
    var schemeActions: List<NXPSchemeAction>? = null
}
