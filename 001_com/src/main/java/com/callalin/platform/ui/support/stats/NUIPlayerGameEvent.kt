/*
 * A player's game event: its name and its flat properties.
 */
package com.callalin.platform.ui.support.stats

import android.os.Bundle

interface NUIPlayerGameEvent {
    val eventName: String
    val eventProperties: Bundle?
}
