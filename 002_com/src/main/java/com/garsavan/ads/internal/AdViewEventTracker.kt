/*
 * Reports the lifecycle of a BANNER or MREC ad slot to the event repository: load success or
 * failure, estimated revenue, click and display failure. Each track method launches a coroutine on
 * the supplied scope and passes the fixed request id, the format name and fields from the ad or
 * caller to a shared logging helper, so it returns without waiting for the write. The holdout
 * state, init outcome and mediator country code come from lambdas that are invoked inside each
 * coroutine, so they reflect values at logging time. Consent, in contrast, is captured by the
 * caller when it builds the snapshot.
 */
package com.garsavan.ads.internal

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.repository.logAdClickedEvent
import com.garsavan.ads.internal.repository.logAdShowFailedEvent
import com.garsavan.ads.internal.repository.logBidResponseEvent
import com.garsavan.ads.internal.repository.logEstimatedAdRevenueEvent
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.repository.EventRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Tracker for display (BANNER / MREC) slots. Thin wrapper over the cross-format event logging helpers
 * that appends BANNER/MREC specific state (adSourceFormat name, mediator country code and name, consent).
 */
internal class AdViewEventTracker(
	private val eventRepository: EventRepository,
	private val scope: CoroutineScope,
	private val requestId: String,
	private val initOutcome: () -> InitOutcome?,
	private val isHoldout: () -> Boolean,
	adFormat: GarsavanAdFormatType,
	private val mediatorCountryCodeProvider: () -> String,
	private val mediatorName: String,
) {

	init {
		// Throws IllegalArgumentException for any other format, so every event from a constructed
		// instance is tagged BANNER or MREC.
		require(adFormat == GarsavanAdFormatType.BANNER || adFormat == GarsavanAdFormatType.MREC) {
			"AdViewEventTracker only supports BANNER or MREC format, got: $adFormat"
		}
	}

	/**
	 * Holds the enum name, for example "MREC" for MREC. It is sent as adType in every event, and
	 * also as adSourceFormat in load and revenue events.
	 */
	private val placementFormat: String = adFormat.name

	fun trackLoadSuccess(ad: GarsavanAdInternal, consent: ConsentSnapshot) {
		// The ad's revenue is sent as the prebid winning price, and its latency as the time taken.
		scope.launch {
			logBidResponseEvent(
				eventRepository = eventRepository,
				requestId = requestId,
				adLoadId = ad.adLoadId,
				placementTag = ad.placementTag,
				adType = placementFormat,
				networkName = ad.networkName,
				adUnitId = ad.adUnitId,
				isSuccess = true,
				errorMessage = null,
				prebidWinningPrice = ad.revenue,
				creativeId = ad.creativeId,
				isHoldout = isHoldout(),
				initOutcome = initOutcome(),
				timeTaken = ad.latency,
				adSourceFormat = placementFormat,
				mediatorCountryCode = mediatorCountryCodeProvider(),
				mediatorName = mediatorName,
				consent = consent,
			)
		}
	}

	/**
	 * No ad exists on failure: the caller's adUnitId is reported as the ad unit id, the
	 * placement tag is an empty string, and latency may be null.
	 */
	fun trackLoadFailed(
		adUnitId: String,
		adLoadId: String,
		errorMsg: String,
		consent: ConsentSnapshot,
		latencyMillis: Long? = null,
	) {
		// Network name, winning price and creative id are sent as null because there is no ad
		// object to read them from.
		scope.launch {
			logBidResponseEvent(
				eventRepository = eventRepository,
				requestId = requestId,
				adLoadId = adLoadId,
				placementTag = "",
				adType = placementFormat,
				networkName = null,
				adUnitId = adUnitId,
				isSuccess = false,
				errorMessage = errorMsg,
				prebidWinningPrice = null,
				creativeId = null,
				isHoldout = isHoldout(),
				initOutcome = initOutcome(),
				timeTaken = latencyMillis,
				adSourceFormat = placementFormat,
				mediatorCountryCode = mediatorCountryCodeProvider(),
				mediatorName = mediatorName,
				consent = consent,
			)
		}
	}

	fun trackRevenue(ad: GarsavanAdInternal, consent: ConsentSnapshot) {
		// Revenue comes from the same ad.revenue field that a successful load reports as the
		// winning price.
		scope.launch {
			logEstimatedAdRevenueEvent(
				eventRepository = eventRepository,
				requestId = requestId,
				adLoadId = ad.adLoadId,
				placementTag = ad.placementTag,
				adUnitId = ad.adUnitId,
				adType = placementFormat,
				networkName = ad.networkName,
				revenue = ad.revenue,
				creativeId = ad.creativeId,
				isHoldout = isHoldout(),
				initOutcome = initOutcome(),
				adSourceFormat = placementFormat,
				mediatorCountryCode = mediatorCountryCodeProvider(),
				mediatorName = mediatorName,
				consent = consent,
			)
		}
	}

	/**
	 * Click events carry no placement tag, consent or mediator fields, unlike load and revenue events.
	 */
	fun trackClicked(ad: GarsavanAdInternal) {
		scope.launch {
			logAdClickedEvent(
				eventRepository = eventRepository,
				requestId = requestId,
				adLoadId = ad.adLoadId,
				placementTag = null,
				adUnitId = ad.adUnitId,
				adType = placementFormat,
				networkName = ad.networkName,
				creativeId = ad.creativeId,
				isHoldout = isHoldout(),
				initOutcome = initOutcome(),
			)
		}
	}

	fun trackDisplayFailed(ad: GarsavanAdInternal, errorMsg: String) {
		// Like clicks, display failures carry no consent or mediator fields, and no placement tag
		// argument is passed at all.
		scope.launch {
			logAdShowFailedEvent(
				eventRepository = eventRepository,
				requestId = requestId,
				adLoadId = ad.adLoadId,
				adType = placementFormat,
				networkName = ad.networkName,
				creativeId = ad.creativeId,
				isHoldout = isHoldout(),
				initOutcome = initOutcome(),
				errorMessage = errorMsg,
				adUnitId = ad.adUnitId,
			)
		}
	}
}
