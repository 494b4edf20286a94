/*
 * Delivers each ad-review creative ID two ways: a coroutine in the given scope writes it to the
 * event repository, and a block posted through AndroidHandler passes it to whatever listener is
 * set when that block runs. The two paths are independent, so the listener may run before or after
 * the event is stored.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.toGarsavanAd
import com.garsavan.ads.internal.repository.logAdReviewCreativeIdGeneratedEvent
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.util.AndroidHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the current ad-review listener, forwards reported creative IDs to it through the Android handler, and
 * persists them via [logAdReviewCreativeIdGeneratedEvent].
 */
@Suppress("TooManyFunctions")
internal class AppLovinAdReviewReporter
internal constructor(
    private val eventRepository: EventRepository,
    private val scope: CoroutineScope,
    private val isHoldout: () -> Boolean,
    private val initOutcome: () -> InitOutcome?,
    private val mediatorCountryCodeProvider: () -> String?,
) {

    // Volatile so that a listener set on one thread is seen by the posted block; null means IDs
    // are only stored.
    @Volatile private var listener: ((String, GarsavanAd) -> Unit)? = null

    fun setListener(listener: ((String, GarsavanAd) -> Unit)?) {
        this.listener = listener
    }

    fun report(creativeId: String, ad: GarsavanAdInternal) {
        // Persisted asynchronously in the given scope.
        scope.launch {
            // The holdout, init-outcome and country providers are called when this coroutine runs,
            // not when report is called.
            eventRepository.logAdReviewCreativeIdGeneratedEvent(
                requestId = ad.requestId,
                adLoadId = ad.adLoadId,
                adUnitId = ad.adUnitId,
                adFormat = ad.adFormat,
                networkName = ad.networkName,
                creativeId = creativeId,
                isHoldout = isHoldout(),
                initOutcome = initOutcome(),
                mediatorCountryCode = mediatorCountryCodeProvider(),
            )
        }
        // Converted on the calling thread before posting, so the listener receives a GarsavanAd.
        val adCopy = ad.toGarsavanAd()
        // The listener is read when the posted block runs, so clearing it first drops this
        // delivery.
        AndroidHandler.createHandler().post { listener?.invoke(creativeId, adCopy) }
    }
}
