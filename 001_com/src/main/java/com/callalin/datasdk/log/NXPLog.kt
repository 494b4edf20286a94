/*
 * One nxlog record: its fields by name, as they are delivered.
 */
package com.callalin.datasdk.log

open class NXPLog(private val log: MutableMap<String, Any?> = LinkedHashMap()) {
    fun getLog(): MutableMap<String, Any?> = log
}
