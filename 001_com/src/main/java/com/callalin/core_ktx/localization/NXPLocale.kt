/*
 * The locales the SDK names, each with its code as the common preferences keep it.
 */
package com.callalin.core_ktx.localization

object NXPLocale {
    enum class LOCALE(val localeCode: String) {
        KO_KR("ko_KR"),
        EN_US("en_US"),
        JA_JP("ja_JP")
    }
}
