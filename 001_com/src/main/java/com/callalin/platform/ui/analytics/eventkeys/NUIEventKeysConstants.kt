/*
 * Defines the fixed analytics event names, such as app launch, new user, terms agreement and
 * purchase, and the parameter keys that a purchase event carries, as compile-time string constants
 * read through the companion object without an instance.
 */
package com.callalin.platform.ui.analytics.eventkeys

class NUIEventKeysConstants {
    companion object {
        const val NewUser: String = "NewUser"
        const val FirstCharacterCreate: String = "1stCharacterCreate"
        const val AppLaunch: String = "AppLaunch"
        const val NpsnComplete: String = "NPSNComplete"
        const val Purchase: String = "PURCHASE"
        const val PurchaseStampIDKey = "stampid"
        const val PurchaseItemIDKey = "itemid"
        const val PurchaseValueKey = "value"
        const val PurchaseCurrencyKey = "currency"
        const val PurchaseCurrencyCodeKey = "currencycode"
        const val PurchaseItemUnitPriceKey = "itemunitprice"
        const val FirstPurchase: String = "1stPurchase"
        const val TermsAgree: String = "TermsAgree"
        const val DownloadComplete: String = "DownloadComplete"
    }
}
