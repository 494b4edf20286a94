/*
 * Where a log call was made: the simple class name, the method and the line number.
 */
package com.callalin.core_ktx.core.log.model

data class NXPStackTraceInfo(
    val className: String,
    val methodName: String,
    val lineNumber: String
)
