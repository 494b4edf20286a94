/*
 * A key of a log record's feature map; loggers receive the key string instead of the constant.
 */
package com.callalin.core_ktx.core.log.constant

interface NXPLogFeatureKey {
    val key: String
}
