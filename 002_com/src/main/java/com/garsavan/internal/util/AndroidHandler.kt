package com.garsavan.internal.util

/** Reads Android system properties (`getprop`), such as the switch that forces the remote debug log on. */
internal object AndroidHandler {
    fun getAndroidSystemProperty(name: String): String = try {
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, name) as? String ?: ""
    } catch (e: Exception) {
        ""
    }
}
