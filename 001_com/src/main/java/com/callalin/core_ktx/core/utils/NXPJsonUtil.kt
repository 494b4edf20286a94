/*
 * JSON through Gson. fromObject lets a malformed text's JsonSyntaxException through, and gives
 * null for an empty one.
 */
package com.callalin.core_ktx.core.utils

import com.google.gson.Gson
import com.google.gson.JsonIOException
import java.io.Writer

object NXPJsonUtil {
    private val gson = Gson()

    /** Writes src as JSON to the writer; false when the writer failed. */
    @JvmStatic
    fun toJson(src: Any, writer: Writer): Boolean = try {
        gson.toJson(src, writer)
        true
    } catch (e: JsonIOException) {
        false
    }

    @JvmStatic
    fun <T> fromObject(json: String, clazz: Class<T>): T? = gson.fromJson(json, clazz)

    @JvmStatic
    fun toJsonString(value: Any?): String = gson.toJson(value)
}
