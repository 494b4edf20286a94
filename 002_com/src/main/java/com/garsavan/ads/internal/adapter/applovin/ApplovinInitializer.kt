package com.garsavan.ads.internal.adapter.applovin

import android.content.Context
import android.net.Uri
import com.applovin.sdk.AppLovinMediationProvider
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.garsavan.ads.internal.adapter.MediationInitializer
import com.garsavan.ads.mediation.GarsavanCmpFlowSettings
import com.garsavan.internal.util.AndroidHandler
import com.garsavan.internal.util.GarsavanLogger
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Applovin SDK initializer implementation.
 *
 * Handles initialization of the Applovin SDK and tracks initialization state.
 */
internal class ApplovinInitializer(
    private val applovinSdkProvider: () -> AppLovinSdk,
    private val contextProvider: () -> Context
) : MediationInitializer {

    private val _initializationState = MutableStateFlow(false)
    override val initializationState: StateFlow<Boolean> by lazy {
        _initializationState.asStateFlow()
    }

    /**
     * Optional CMP-flow settings applied to the MAX SDK's
     * `termsAndPrivacyPolicyFlowSettings` before [AppLovinSdk.initialize] runs.
     * Leave null to skip applying any CMP-flow settings.
     */
    @Volatile
    var cmpFlowSettings: GarsavanCmpFlowSettings? = null

    /**
     * Completion callback invoked on the main thread once SDK initialization
     * completes; receives an error message, or null on success.
     */
    @Volatile
    private var onCmpFlowComplete: ((errorMessage: String?) -> Unit)? = null

    fun setOnCmpFlowComplete(callback: ((String?) -> Unit)?) {
        onCmpFlowComplete = callback
    }

    /**
     * Deliver a CMP-complete callback on the main thread. No-op if no listener
     * is installed. Exceptions from the listener are logged and swallowed.
     */
    private fun deliverCmpComplete(errorMessage: String?) {
        // Read the listener once, so a later setOnCmpFlowComplete(null) cannot change the callback
        // already posted.
        val cb = onCmpFlowComplete ?: return
        // Posted, not called directly, so the listener runs after this method returns, even on the
        // already-initialized path.
        AndroidHandler.createHandler().post {
            try {
                cb(errorMessage)
            } catch (e: Throwable) {
                GarsavanLogger.error(
                    "ApplovinInitializer",
                    "onCmpFlowComplete threw: ${e.message}",
                    e
                )
            }
        }
    }

    /**
     * Always returns success; there is no failure path, and cancellation surfaces as an exception
     * from the suspend call, not as a failed Result.
     */
    override suspend fun initializeSdk(sdkKey: String, userId: String?): Result<Unit> {
        initializeSdkInternal(sdkKey, userId)
        return Result.success(Unit)
    }

    /**
     * Initialise the Applovin SDK with optional user ID.
     * Suspends until the Applovin SDK initialization completes.
     *
     * @param userId Optional user ID to set for the Applovin SDK
     */
    suspend fun initializeSdkInternal(sdkKey: String?, userId: String?): AppLovinSdkConfiguration {
        // If the SDK is already initialized, the userId and CMP settings are not applied. The
        // state is still set and the listener still fires, so callers see the same completion
        // signals as after a fresh init.
        if (applovinSdkProvider.invoke().isInitialized) {
            GarsavanLogger.info("ApplovinInitializer", "Applovin SDK already initialized, returning")
            _initializationState.value = true
            deliverCmpComplete(null)
            return applovinSdkProvider.invoke().configuration
        }
        // Suspends until the MAX init callback runs. Cancelling the caller does not stop SDK
        // initialization; the callback still updates state and notifies the listener.
        return suspendCancellableCoroutine { continuation ->
            GarsavanLogger.info("ApplovinInitializer", "Initializing Applovin SDK")

            val sdkSettings = applovinSdkProvider.invoke().settings
            sdkSettings.userIdentifier = userId
            sdkSettings.setVerboseLogging(GarsavanLogger.getEnableLogs())
            // Applied before initialize() so the flow settings are in place when it runs. A
            // failure here is logged and initialization continues.
            applyCmpFlowSettings(cmpFlowSettings)

            val initConfig = AppLovinSdkInitializationConfiguration
                .builder(sdkKey, contextProvider.invoke())
                .setMediationProvider(AppLovinMediationProvider.MAX)
                .setTestDeviceAdvertisingIds(listOf())
                .build()

            applovinSdkProvider.invoke().initialize(initConfig) { config: AppLovinSdkConfiguration ->
                _initializationState.value = true
                GarsavanLogger.info("ApplovinInitializer", "Applovin SDK initialized with config: $config")
                deliverCmpComplete(null)
                // Only resume while the caller is still waiting; after cancellation the config is
                // dropped.
                if (continuation.isActive) {
                    continuation.resume(config)
                }
            }
        }
    }


    /**
     * Apply [settings] to the MAX SDK's `termsAndPrivacyPolicyFlowSettings`.
     * Called before [AppLovinSdk.initialize]. Failures are logged and swallowed.
     *
     * No-op if [settings] is null or `enabled = false`.
     */
    private fun applyCmpFlowSettings(settings: GarsavanCmpFlowSettings?) {
        if (settings == null || !settings.enabled) return
        try {
            val sdkSettings = applovinSdkProvider.invoke().settings
            val flowSettings = sdkSettings.termsAndPrivacyPolicyFlowSettings
            // Any enabled GarsavanCmpFlowSettings forces the MAX flow on, whatever the SDK's
            // previous value.
            flowSettings.isEnabled = true
            flowSettings.setShowTermsAndPrivacyPolicyAlertInGdpr(
                settings.showTermsAndPrivacyPolicyAlertInGdpr
            )
            // A null URI leaves the SDK's existing value untouched rather than clearing it.
            settings.privacyPolicyUri?.let {
                flowSettings.privacyPolicyUri = Uri.parse(it)
            }
            settings.termsOfServiceUri?.let {
                flowSettings.termsOfServiceUri = Uri.parse(it)
            }
            settings.debugUserGeography?.let {
                flowSettings.setDebugUserGeography(it)
            }
            GarsavanLogger.info("ApplovinInitializer", "Applied CMP flow settings: $settings")
        } catch (e: Throwable) {
            GarsavanLogger.error(
                "ApplovinInitializer",
                "Failed to apply CMP flow settings: ${e.message}",
                e
            )
        }
    }



    override val countryCode: String
        get() {
            // Read from the SDK configuration on each access, not cached. uppercase() is
            // locale-invariant, for example "us" becomes "US".
            val sdkCountryCode = applovinSdkProvider.invoke().configuration.countryCode
            return sdkCountryCode.uppercase()
        }

    companion object
}
