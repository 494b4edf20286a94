/*
 * Writes each record to logcat under the tag ToyLog, at the priority of its level, as
 * "[category][Class.method:line] message" followed by the features when there are any.
 */
package com.callalin.core_ktx.core.log.logger

import android.util.Log
import com.callalin.core_ktx.core.log.constant.NXPLogLevel
import com.callalin.core_ktx.core.log.model.NXPLogCategory
import com.callalin.core_ktx.core.log.model.NXPStackTraceInfo

class NXPLogcatLogger : NXPLogger {
    override fun addLog(
        logLevel: NXPLogLevel,
        category: NXPLogCategory,
        integrationTestCode: String,
        message: String,
        featureMap: Map<Any, Any>,
        stackTraceInfo: NXPStackTraceInfo
    ) {
        val priority = when (logLevel) {
            NXPLogLevel.VERBOSE -> Log.VERBOSE
            NXPLogLevel.DEVELOP, NXPLogLevel.DEBUG -> Log.DEBUG
            NXPLogLevel.INFO -> Log.INFO
            NXPLogLevel.ERROR -> Log.ERROR
        }
        val text = with(stackTraceInfo) { "[$category][$className.$methodName:$lineNumber] $message" }
        Log.println(priority, "ToyLog", if (featureMap.isEmpty()) text else "$text $featureMap")
    }
}
