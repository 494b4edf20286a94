package com.garsavan.ads.internal.service

import android.os.SystemClock
import com.garsavan.ads.GarsavanAdFormatType
import java.util.concurrent.ConcurrentHashMap

/** Per format, the time of the last load of a cooldown-group ad unit; the group waits out the cooldown after it. */
internal class CooldownTracker {
    private val lastAttempt = ConcurrentHashMap<GarsavanAdFormatType, Long>()

    fun isInCooldown(adFormatType: GarsavanAdFormatType, cooldownSeconds: Int): Boolean {
        val last = lastAttempt[adFormatType] ?: return false
        return SystemClock.elapsedRealtime() - last < cooldownSeconds * 1000L
    }

    fun recordCooldownAttempt(adFormatType: GarsavanAdFormatType) {
        lastAttempt[adFormatType] = SystemClock.elapsedRealtime()
    }

    fun reset(adFormatType: GarsavanAdFormatType) {
        lastAttempt.remove(adFormatType)
    }
}
