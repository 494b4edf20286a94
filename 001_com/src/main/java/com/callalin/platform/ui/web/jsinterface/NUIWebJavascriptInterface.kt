package com.callalin.platform.ui.web.jsinterface

/** An object a web dialog hands to its page's JavaScript, under [name] (NUIWebView.addJavascriptInterface). */
interface NUIWebJavascriptInterface {
    val name: String
}
