/*
 * The levels a log record is sent at, from the developer-only DEVELOP up to ERROR.
 */
package com.callalin.core_ktx.core.log.constant

enum class NXPLogLevel {
    DEVELOP,
    VERBOSE,
    DEBUG,
    INFO,
    ERROR,
}
