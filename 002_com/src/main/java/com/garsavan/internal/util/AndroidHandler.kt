package com.garsavan.internal.util

import android.os.Handler
import android.os.Looper

/** Reads Android system properties (`getprop`), such as the switch that forces the remote debug log on, and makes callback handlers. */
internal object AndroidHandler {
    fun getAndroidSystemProperty(name: String): String = try {
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, name) as? String ?: ""
    } catch (e: Exception) {
        ""
    }

    /** A handler on the calling thread's looper, or on the main thread when the caller has none. */
    fun createHandler(): Handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
}
