/*
 * Wraps ToyLog for store code. The categorized calls d, i and e pass their features through
 * extensionFeature, so every such entry carries the vendor name and internal info read from
 * NUIVendorHolder at call time, merged with any features the caller gives. v and dd forward only
 * the message.
 */
package com.callalin.platform.ui.store

import com.callalin.core_ktx.core.log.ToyLog
import com.callalin.core_ktx.core.log.constant.NXPLogFeatureKey
import com.callalin.core_ktx.core.log.model.NXPLogCategory
import com.callalin.platform.ui.store.vendor.NUIVendorHolder

class NUIStoreLog {
    /**
     * rawValue serves as both toString and the NXPLogFeatureKey key, so a feature logs under its
     * camel-case string, for example StoreError as "storeError".
     */
    enum class StoreFeatureKey(val rawValue: String) : NXPLogFeatureKey {
        StoreError("storeError"),
        StoreTransaction("storeTransaction"),
        StoreVendorName("storeVendorName"),
        StoreVendorInternalInfo("storeVendorInternalInfo"),
        StoreVendorTransaction("storeVendorTransaction"),
        StoreVendorPurchase("storeVendorPurchase"),
        StoreVendorProduct("storeVendorProduct");

        override fun toString() = rawValue

        override val key: String get() = rawValue
    }

    companion object {
        private fun extensionFeature(additionalFeature: Map<StoreFeatureKey, String>?): Map<StoreFeatureKey, String> {
            val extensionFeature = mapOf(
                StoreFeatureKey.StoreVendorName to NUIVendorHolder.name,
                StoreFeatureKey.StoreVendorInternalInfo to NUIVendorHolder.internalInfo,
            )

            return if (additionalFeature.isNullOrEmpty()) {
                extensionFeature
            } else {
                // Map plus lets the right-hand map win on duplicate keys, so a caller's
                // StoreVendorName entry is replaced by NUIVendorHolder.name; null and empty input
                // both yield just the two vendor entries.
                additionalFeature + extensionFeature
            }
        }

        fun v(message: String) {
            ToyLog.v(message)
        }

        fun dd(message: String) {
            ToyLog.dd(message)
        }

        fun d(category: NXPLogCategory, message: String, features: Map<StoreFeatureKey, String>? = null) {
            ToyLog.d(category, message, extensionFeature(features))
        }

        fun i(category: NXPLogCategory, message: String, features: Map<StoreFeatureKey, String>? = null) {
            ToyLog.i(category, message, extensionFeature(features))
        }

        fun e(category: NXPLogCategory, message: String, features: Map<StoreFeatureKey, String>? = null) {
            ToyLog.e(category, message, extensionFeature(features))
        }
    }
}
