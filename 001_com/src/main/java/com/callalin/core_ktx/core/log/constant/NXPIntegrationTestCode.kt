/*
 * Codes that tie a log record to an integration test step; the log manager passes on their name.
 */
package com.callalin.core_ktx.core.log.constant

enum class NXPIntegrationTestCode {
    NotDefine,
}
