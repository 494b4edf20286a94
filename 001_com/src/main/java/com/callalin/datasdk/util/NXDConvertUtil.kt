/*
 * Converts between log data and text: maps to JSON or newline-delimited JSON through one shared
 * Gson instance, epoch milliseconds to UTC date strings and back, and parsed JSON config values to
 * primitives. Every date format is held per thread in a ThreadLocal built by utcDateFormat, so
 * concurrent callers never share a SimpleDateFormat. The converters for serializing, formatting
 * and the fromJson and parseToMultiCollection methods log failures through NXDLogger and return
 * null, 0 or the input. fromListJson, parseToMap and parseToList instead let Gson exceptions reach
 * the caller.
 */
package com.callalin.datasdk.util

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object NXDConvertUtil {

    private const val NX_LOG_TIME_RFC3339_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
    private const val NX_LOG_TIME_DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS"
    private const val NX_LOG_DATE_PATTERN = "yyyy-MM-dd"

    /**
     * Each thread gets its own SimpleDateFormat on first get(), with Locale.US so digits stay
     * ASCII and the time zone fixed to UTC.
     */
    private fun utcDateFormat(pattern: String): ThreadLocal<SimpleDateFormat> {
        return object : ThreadLocal<SimpleDateFormat>() {
            override fun initialValue(): SimpleDateFormat {
                val format = SimpleDateFormat(pattern, Locale.US)
                format.timeZone = TimeZone.getTimeZone("UTC")
                return format
            }
        }
    }

    /**
     * HTML escaping is off, so characters such as < and = stay literal, and serializeNulls writes
     * map entries whose value is null as null rather than dropping them. Being a public var, it
     * can be replaced for every method here at once.
     */
    @JvmField
    var gson: Gson = GsonBuilder()
        .disableHtmlEscaping()
        .registerTypeAdapter(MutableMap::class.java, NXDMapDeserializer())
        .serializeNulls()
        .create()

    /**
     * The 'Z' is a quoted literal, correct only because the format is in UTC: 0L becomes
     * "1970-01-01T00:00:00.000Z".
     */
    private val dateRFC3339Format: ThreadLocal<SimpleDateFormat> =
        utcDateFormat(NX_LOG_TIME_RFC3339_PATTERN)
    private val dateDefaultFormat: ThreadLocal<SimpleDateFormat> =
        utcDateFormat(NX_LOG_TIME_DEFAULT_PATTERN)
    private val dateSimpleFormat: ThreadLocal<SimpleDateFormat> =
        utcDateFormat(NX_LOG_DATE_PATTERN)

    /**
     * A null or empty map yields null, not "{}", and a serialization error is logged and also
     * yields null.
     */
    @Synchronized
    @JvmStatic
    fun convertMapToString(mapLog: Map<*, *>?): String? {
        var serializedStr: String? = null
        if (mapLog.isNullOrEmpty()) {
            return serializedStr
        }
        try {
            serializedStr = gson.toJson(mapLog)
        } catch (e: Exception) {
            NXDLogger.e("convertMapToString(), Got an Error when nxlog serialize. stack : $e")
        }
        return serializedStr
    }

    /**
     * Gives only the UTC calendar day, for example 0L becomes "1970-01-01".
     */
    @JvmStatic
    fun convertToSimpleDateString(time: Long): String? {
        try {
            return dateSimpleFormat.get()!!.format(time)
        } catch (e: IllegalArgumentException) {
            NXDLogger.e("convertToSimpleDateString(), IllegalArgumentException : ${e.message}")
        } catch (e: NullPointerException) {
            NXDLogger.e("convertToSimpleDateString(), NullPointerException : ${e.message}")
        }
        return null
    }

    @JvmStatic
    fun convertToTimeString(time: Long): String? {
        try {
            return dateRFC3339Format.get()!!.format(time)
        } catch (e: IllegalArgumentException) {
            NXDLogger.e("convertToTimeString(), IllegalArgumentException : ${e.message}")
        } catch (e: NullPointerException) {
            NXDLogger.e("convertToTimeString(), NullPointerException : ${e.message}")
        }
        return null
    }

    /**
     * Each map becomes one JSON line, joined by "\n" with no trailing newline: two maps give
     * "{...}\n{...}". An empty list gives "", a null list gives null, and one failed entry makes
     * the whole result null.
     */
    @JvmStatic
    fun convertJsonToNdjson(jsonLogs: List<Map<String, Any?>>?): String? {
        return jsonLogs?.let {
            val entries = StringBuilder()
            for (index in 0 until it.size) {
                val entryMap = it[index]
                try {
                    entries.append(gson.toJson(entryMap))
                    if (index + 1 < it.size) {
                        entries.append("\n")
                    }
                } catch (e: Exception) {
                    NXDLogger.e("convertJsonToNdjson(), Got an Error when nxlog serialize. stack : $e")
                    return null
                }
            }
            return entries.toString()
        }
    }

    /**
     * Any parse failure is logged and mapped to null.
     */
    @JvmStatic
    fun fromJson(bodyString: String?): MutableMap<String, Any>? {
        return try {
            gson.fromJson(bodyString, MutableMap::class.java) as MutableMap<String, Any>?
        } catch (e: Exception) {
            NXDLogger.e("convert string to map exception : ${e.message}")
            null
        }
    }

    /**
     * Unlike fromJson, a malformed body throws to the caller here.
     */
    @JvmStatic
    fun fromListJson(bodyString: String?): List<MutableMap<String, Any?>> {
        return gson.fromJson(bodyString, object : TypeToken<List<MutableMap<String, Any?>>>() {}.type)
    }

    /**
     * Reads "yyyy-MM-dd HH:mm:ss.SSS" as UTC: "1970-01-01 00:00:01.000" gives 1000. A parse
     * failure returns 0L, the same value as the epoch itself.
     */
    @JvmStatic
    fun convertToUnixTime(time: String?): Long {
        try {
            return dateDefaultFormat.get()!!.parse(time)!!.time
        } catch (e: Exception) {
            NXDLogger.e("convertToUnixTime : ${e.message}")
        }
        return 0L
    }

    @Throws(JsonSyntaxException::class)
    @JvmStatic
    fun parseToMap(jsonStr: String?): Map<String, Any>? {
        return gson.fromJson(jsonStr, MutableMap::class.java) as MutableMap<String, Any>?
    }

    @Throws(JsonSyntaxException::class)
    @JvmStatic
    fun parseToList(jsonStr: String?): List<Any>? =
        gson.fromJson(jsonStr, ArrayList::class.java) as List<Any>?

    @JvmStatic
    fun parseToMultiCollection(jsonStr: String?): Any? {
        try {
            if (NXDEmptyUtil.isNullOrEmpty(jsonStr)) {
                return jsonStr
            }
            // Only the very first character decides, so a string with leading whitespace before [
            // or { is returned unparsed.
            val firstChar = jsonStr!![0]
            //list
            if (firstChar == '[') {
                return parseToList(jsonStr)
            }
            //map
            else if (firstChar == '{') {
                return parseToMap(jsonStr)
            }
            return jsonStr
        } catch (e: JsonSyntaxException) {
            NXDLogger.e("Can't parse jsonStr : $jsonStr, JsonSyntaxException : ${e.message}")
        }
        return jsonStr
    }

    /**
     * A Double is truncated toward zero, 3.9 gives 3, and null gives 0. Any other type throws
     * ClassCastException.
     */
    @JvmStatic
    fun convertToInt(config: Any?): Int {
        if (config == null) return 0
        return (config as Double).toInt()
    }

    @JvmStatic
    fun convertToLong(config: Any?): Long {
        if (config == null) return 0
        return (config as Double).toLong()
    }

    /**
     * Kotlin's toBoolean is true only for "true" in any case, so "TRUE" gives true while "1" or
     * "yes" give false.
     */
    @JvmStatic
    fun convertToBoolean(config: Any?): Boolean {
        if (config == null) return false
        return config.toString().toBoolean()
    }
}
