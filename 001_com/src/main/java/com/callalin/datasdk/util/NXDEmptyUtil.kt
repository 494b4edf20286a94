/*
 * Null-or-empty checks for strings, maps, collections and arrays, as Java-callable static helpers
 * used by NXDConvertUtil.
 */
package com.callalin.datasdk.util

object NXDEmptyUtil {
    @JvmStatic
    fun isNullOrEmpty(str: String?): Boolean {
        return str == null || str.isEmpty()
    }

    @JvmStatic
    fun isNullOrEmpty(map: Map<*, *>?): Boolean {
        return map == null || map.isEmpty()
    }

    @JvmStatic
    fun isNullOrEmpty(collection: Collection<*>?): Boolean {
        return collection == null || collection.isEmpty()
    }

    @JvmStatic
    fun isNullOrEmpty(array: Array<*>?): Boolean {
        return array == null || array.isEmpty()
    }

    @JvmStatic
    fun isNull(obj: Any?): Boolean {
        return obj == null
    }

    /**
     * True only when both arguments are null; one null alone returns false.
     */
    @JvmStatic
    fun isNull(obj1: Any?, obj2: Any?): Boolean {
        return obj1 == null && obj2 == null
    }
}
