/*
 * One log record as the server logger collects it: what the log manager handed to the loggers, and
 * when it was logged.
 */
package com.callalin.core_ktx.core.log.model

import com.callalin.core_ktx.core.log.constant.NXPLogLevel

class NXPToyLog(
    val logLevel: NXPLogLevel,
    val category: NXPLogCategory,
    val integrationTestCode: String,
    val message: String,
    val featureMap: Map<Any, Any>,
    val stackTraceInfo: NXPStackTraceInfo,
    val logTime: Long = System.currentTimeMillis()
)
