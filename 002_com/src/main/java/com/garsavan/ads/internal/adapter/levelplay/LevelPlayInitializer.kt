/*
 * Wraps LevelPlay's callback-based start in a suspending call that resumes with a success or
 * failure Result, and flips a state flow to true on success. The country is read on each access:
 * the last value passed to updateCountryCode, upper-cased, or else what getDeviceCountry returns
 * at that moment.
 */
package com.garsavan.ads.internal.adapter.levelplay

import android.content.Context
import com.garsavan.ads.internal.adapter.MediationInitializer
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.util.GarsavanLogger
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayInitListener
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Starts LevelPlay. Its country is the device's until an ad reports the one LevelPlay serves.
 */
internal class LevelPlayInitializer(
    private val context: Context,
    private val getDeviceCountry: () -> String,
    private val remoteDebugLogProvider: () -> RemoteDebugLog,
) : MediationInitializer {
    /**
     * Set to true on success; no code here sets it back to false.
     */
    private val _initializationState = MutableStateFlow(false)
    override val initializationState: StateFlow<Boolean> = _initializationState.asStateFlow()

    @Volatile private var reportedCountry: String? = null

    override val countryCode: String get() = reportedCountry ?: getDeviceCountry()

    override fun updateCountryCode(countryCode: String) {
        // Locale.ROOT keeps the upper-casing independent of the device language, so "in" becomes
        // "IN" even on a Turkish-locale device.
        reportedCountry = countryCode.uppercase(Locale.ROOT)
    }

    /**
     * The isActive checks keep a listener from resuming a continuation whose caller was already
     * cancelled. Cancelling does not stop LevelPlay's own start, so a later success still sets the
     * state flow.
     */
    override suspend fun initializeSdk(sdkKey: String, userId: String?): Result<Unit> = suspendCancellableCoroutine { continuation ->
        LevelPlay.init(context, sdkKey, userId, object : LevelPlayInitListener {
            override fun onInitSuccess() {
                GarsavanLogger.info(TAG, "LevelPlay initialized")
                _initializationState.value = true
                if (continuation.isActive) continuation.resume(Result.success(Unit))
            }

            override fun onInitFailed(error: LevelPlayAdError) {
                GarsavanLogger.error(TAG, "LevelPlay init failed: ${error.errorMessage}")
                // The failure also goes to the remote debug log with LevelPlay's error code, and
                // the state flow stays false.
                remoteDebugLogProvider().error("levelplay_init_failed", error.errorMessage, context = mapOf("code" to error.errorCode))
                if (continuation.isActive) continuation.resume(Result.failure(IllegalStateException(error.errorMessage)))
            }
        })
    }

    private companion object {
        const val TAG = "LevelPlayInitializer"
    }
}
