/*
 * Forwards a finished log to the one registered Observer as a JSON string, stamped with the
 * time-sync flag, country name and a corrected creation time. Nothing is built when no observer is
 * set, and serialization errors are logged instead of thrown.
 */
package com.callalin.datasdk.delivery

import com.callalin.datasdk.log.NXPLog
import com.callalin.datasdk.util.NXDConvertUtil
import com.callalin.datasdk.util.NXDLogger

object NXDDeliveryManager {
    var observer: Observer? = null

    fun deliveryNXLog(logTime: Long, log: NXPLog, timeSync: Boolean, timeDiff: Long, countryName: String?) {
        observer?.let {
            try {
                val logInfoJson = log.getLog().toMutableMap<String, Any?>()
                logInfoJson["timesync"] = timeSync
                logInfoJson["countryname"] = countryName
                // The stamp follows the corrected clock: logTime 1000 with timeDiff -200 yields
                // the createdate for 800.
                logInfoJson["createdate"] = NXDConvertUtil.convertToTimeString(logTime + timeDiff)
                it.onDeliver(NXDConvertUtil.convertMapToString(logInfoJson) ?: return)
            } catch (trace: Exception) {
                NXDLogger.e("Got an Error when nxlog serialize. stack : $trace")
            }
        }
    }

    interface Observer {
        /**
         * @param jsonString : a nxlog Json String.
         */
        fun onDeliver(jsonString: String)
    }
}
