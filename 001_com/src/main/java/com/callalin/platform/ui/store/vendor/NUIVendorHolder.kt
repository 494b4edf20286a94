/*
 * The store vendor in use, set by whoever connects it: its name and internal info, which every
 * categorized NUIStoreLog entry carries.
 */
package com.callalin.platform.ui.store.vendor

object NUIVendorHolder {
    @Volatile
    var name: String = ""

    @Volatile
    var internalInfo: String = ""
}
