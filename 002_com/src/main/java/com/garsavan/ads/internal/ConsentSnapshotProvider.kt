package com.garsavan.ads.internal

import android.content.Context
import com.applovin.sdk.AppLovinPrivacySettings
import com.garsavan.ads.GarsavanMediationInfo

/**
 * Unified consent reader used by event-emitting trackers.
 *
 * Behaviour depends on the mediation stack that was initialised:
 *
 *  - [GarsavanMediationInfo.GarsavanMediationType.MAX]:
 *    consent is read directly from [AppLovinPrivacySettings].
 *
 *  - Any other mediation type (or null): the provider returns the raw [PrivacySettings.snapshot].
 *
 * If [AppLovinPrivacySettings] throws, the [PrivacySettings.snapshot] is returned instead.
 */
internal class ConsentSnapshotProvider(
	private val mediationType: GarsavanMediationInfo.GarsavanMediationType?,
	private val context: Context,
	private val privacySettings: PrivacySettings,
) {
	fun snapshot(): ConsentSnapshot {
		// Any type other than MAX, including null, uses the stored PrivacySettings snapshot
		// without calling AppLovin.
		if (mediationType != GarsavanMediationInfo.GarsavanMediationType.MAX) {
			return privacySettings.snapshot()
		}

		return try {
			ConsentSnapshot(
				hasUserConsent = AppLovinPrivacySettings.hasUserConsent(context),
				doNotSell = AppLovinPrivacySettings.isDoNotSell(context),
			)
		} catch (_: Throwable) {
			// Catching Throwable, not only Exception, means Errors from the AppLovin calls also
			// fall back here.
			privacySettings.snapshot()
		}
	}
}
