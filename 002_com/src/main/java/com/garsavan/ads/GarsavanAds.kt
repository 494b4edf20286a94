package com.garsavan.ads

import android.os.Handler
import com.garsavan.ads.internal.PrivacySettings
import com.garsavan.internal.di.DependencyContainer

/** The ads settings the host may set before or after the SDK starts. */
object GarsavanAds {
    val privacySettings: PrivacySettings get() = DependencyContainer.privacySettings

    @Volatile private var revenueCallbackDelivery = CallbackDelivery.Posted

    /** How the revenue callbacks of shows and ad views reach the host from now on. */
    fun setRevenueCallbackDelivery(delivery: CallbackDelivery) {
        revenueCallbackDelivery = delivery
    }

    /** Runs a revenue callback as the host chose: posted on [handler], or at once on the thread that reports it. */
    internal fun deliverRevenue(handler: Handler, callback: () -> Unit) {
        if (revenueCallbackDelivery == CallbackDelivery.Immediate) callback() else handler.post(callback)
    }
}

/** How revenue callbacks reach the host. */
enum class CallbackDelivery {
    /** Posted to the thread the load or show was called from (the main thread when it has no looper), like every other callback. */
    Posted,

    /** Called at once on the thread where the revenue is reported, so that it is not held while the host's thread waits (e.g. while a fullscreen ad covers the engine). */
    Immediate,
}
