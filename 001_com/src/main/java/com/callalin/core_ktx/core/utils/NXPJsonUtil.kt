/*
 * JSON through Gson. fromObject lets a malformed text's JsonSyntaxException through, and gives
 * null for an empty one.
 */
package com.callalin.core_ktx.core.utils

import com.google.gson.Gson

object NXPJsonUtil {
    private val gson = Gson()

    @JvmStatic
    fun <T> fromObject(json: String, clazz: Class<T>): T? = gson.fromJson(json, clazz)

    @JvmStatic
    fun toJsonString(value: Any?): String = gson.toJson(value)
}
