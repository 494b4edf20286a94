/*
 * Tracks the platform's analytics events (names in NUIEventKeysConstants) as nxlogs delivered
 * through NXDDeliveryManager: type "tracking_event", the event's name, the app's package and the
 * event's parameters.
 */
package com.callalin.platform.ui.analytics.eventkeys

import android.content.Context
import com.callalin.datasdk.delivery.NXDDeliveryManager
import com.callalin.datasdk.log.NXPLog

object NUIEventKeys {
    fun trackingEvent(context: Context, eventName: String, params: Map<String, Any?>?) {
        val log = linkedMapOf<String, Any?>("type" to "tracking_event", "event_name" to eventName, "package_name" to context.packageName)
        params?.let { log.putAll(it) }
        NXDDeliveryManager.deliveryNXLog(System.currentTimeMillis(), NXPLog(log), false, 0, null)
    }
}
