/*
 * The locales the SDK names, each with its code as the common preferences keep it.
 */
package com.callalin.core_ktx.localization

object NXPLocale {
    enum class LOCALE(val localeCode: String) {
        JA_JP("ja_JP")
    }
}
