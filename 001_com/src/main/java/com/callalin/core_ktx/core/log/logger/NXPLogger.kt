/*
 * A destination of log records. NXPLogManager hands every record to each registered logger, with
 * the test code as its name and the caller's place already read from the stack.
 */
package com.callalin.core_ktx.core.log.logger

import com.callalin.core_ktx.core.log.constant.NXPLogLevel
import com.callalin.core_ktx.core.log.model.NXPLogCategory
import com.callalin.core_ktx.core.log.model.NXPStackTraceInfo

interface NXPLogger {
    fun addLog(
        logLevel: NXPLogLevel,
        category: NXPLogCategory,
        integrationTestCode: String,
        message: String,
        featureMap: Map<Any, Any>,
        stackTraceInfo: NXPStackTraceInfo
    )
}
