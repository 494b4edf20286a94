/*
 * Gives a context whose resources speak the SDK's locale (the one kept in the common preferences,
 * such as "ja_JP"), whatever the device's language.
 */
package com.callalin.platform.ui.util

import android.content.Context
import android.content.res.Configuration
import com.callalin.core.preference.NXToyCommonPreferenceController
import com.callalin.core_ktx.localization.NXPLocale
import java.util.Locale

object NUILocaleManager {
    @JvmStatic
    fun localizedContext(context: Context): Context =
        localizedContext(context, NXToyCommonPreferenceController.getInstance().locale)

    /** A context in the given locale, such as the funds-settlement screens' JA_JP. */
    @JvmStatic
    fun localizedContext(context: Context, locale: NXPLocale.LOCALE): Context = localizedContext(context, locale.localeCode)

    private fun localizedContext(context: Context, localeCode: String): Context {
        val parts = localeCode.split('_', '-')
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale(parts[0], parts.getOrElse(1) { "" }))
        return context.createConfigurationContext(configuration)
    }
}
