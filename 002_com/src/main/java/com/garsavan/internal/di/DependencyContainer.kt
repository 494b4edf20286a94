package com.garsavan.internal.di

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import androidx.lifecycle.ProcessLifecycleOwner

import com.applovin.sdk.AppLovinSdk
import com.garsavan.GarsavanAnalytics
import com.garsavan.GarsavanInitConfig
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdsInternal
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.internal.ConsentSnapshotProvider
import com.garsavan.ads.internal.GarsavanAdsImpl
import com.garsavan.ads.internal.PrivacySettings
import com.garsavan.ads.internal.adapter.AdInstanceManagerImpl
import com.garsavan.ads.internal.adapter.ContinuousLoadingStrategy
import com.garsavan.ads.internal.adapter.FullscreenAdapter
import com.garsavan.ads.internal.adapter.FullscreenAdapterImpl
import com.garsavan.ads.internal.adapter.MediationInitializer
import com.garsavan.ads.internal.adapter.applovin.AppLovinAdReviewReporter
import com.garsavan.ads.internal.adapter.applovin.ApplovinFunctions
import com.garsavan.ads.internal.adapter.applovin.ApplovinInitializer
import com.garsavan.ads.internal.adapter.levelplay.LevelPlayInitializer
import com.garsavan.ads.internal.service.FullscreenAdLoader
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.internal.AnalyticsImpl
import com.garsavan.internal.ApplicationLifecycleObserver
import com.garsavan.internal.backend.ConfigApiClient
import com.garsavan.internal.backend.EventsApiClient
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.debug.AxiomDebugLogClient
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.debug.RemoteDebugLogImpl
import com.garsavan.internal.debug.UserSampler
import com.garsavan.internal.initialization.CustomDomain
import com.garsavan.internal.initialization.ProdOrDevEnvironment
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.repository.ConfigCache
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.repository.ConfigRepositoryImpl
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.service.CachedGaidProvider
import com.garsavan.internal.service.DefaultGaidProvider
import com.garsavan.internal.service.DeviceInfoProvider
import com.garsavan.internal.service.SessionManager
import com.garsavan.internal.service.SystemTimeProvider
import com.garsavan.internal.service.TestUserChecker
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.storage.InMemoryLocalStorage
import com.garsavan.internal.storage.LocalStorage
import com.garsavan.internal.storage.LocalStorageImpl
import com.garsavan.internal.util.AndroidHandler
import com.garsavan.internal.util.GarsavanLogger

import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * Simple dependency container for SDK components
 * Manages singleton instances of all required dependencies
 */
internal object DependencyContainer {

    // Internal scope for SDK operations (not tied to any ViewModel)
    val sdkScope = CoroutineScope(DispatcherProvider().io + SupervisorJob())

    // Internal scope for ads operations
    private val adsScope = CoroutineScope(DispatcherProvider().io + SupervisorJob())

    // Store config for internal user ID access
    private var storedConfig: GarsavanInitConfig? = null

    // Flag to track initialization
    private var isInitialized = false

    /**
     * This is true only once the ads components are fully built. It decides whether a repeated
     * init may upgrade from analytics-only mode.
     */
    private var isAdsInitialized = false

    // Store mediation type for later reference (null if not set)
    var mediationType: GarsavanMediationInfo.GarsavanMediationType? = null
        /**
         * This stays null until the ads components are initialized, either in init or in a later
         * upgrade call.
         */
        private set

    // Context and configuration - lateinit to enforce initialization order
    lateinit var context: Context
        private set
    lateinit var baseEndpoint: String
        private set

    // Backend and Repository - lateinit to enforce initialization order
    lateinit var configApiClient: ConfigApiClient
        private set
    lateinit var configRepository: ConfigRepository
        private set

    // Service providers
    val timeProvider: TimeProvider by lazy {
        SystemTimeProvider()
    }
    val applicationLifecycleObserver: ApplicationLifecycleObserver by lazy {
        // The observer is created on first access, which happens inside init when the events
        // client is built. It observes the whole process lifecycle, not a single activity.
        ApplicationLifecycleObserver(sdkScope, ProcessLifecycleOwner.get().lifecycle)
    }
    // Internal user ID from the stored config
    val internalUserId: String?
        get() {
            // This is null before the first init. Afterwards it keeps the first config's value,
            // because later configs are never stored.
            return storedConfig?.internalUserId
        }

    // Data layer
    lateinit var eventsApiClient: EventsApiClient
        private set
    val testUserChecker: TestUserChecker by lazy {
        TestUserChecker()
    }

    // Device info provider
    lateinit var deviceInfoProvider: DeviceInfoProvider
        private set

    // Storage, Session, and Connectivity - lateinit to enforce initialization order
    lateinit var storage: LocalStorage
        private set
    lateinit var sessionManager: SessionManager
        private set
    lateinit var connectivityMonitor: ConnectivityMonitor
        private set

    // Repository
    lateinit var eventRepository: EventRepository
        private set

    // Internal implementation instance
    lateinit var analytics: GarsavanAnalytics

    // Ads - lateinit to enforce initialization order
    lateinit var garsavanAds: GarsavanAdsInternal

    // Remote debug log. Noop until init() wires an Axiom transport.
    var remoteDebugLog: RemoteDebugLog = RemoteDebugLog.Noop
        /**
         * This is replaced once in init after eventRepository exists. Components built earlier
         * take a lambda so they read the current value, not the initial Noop.
         */
        private set

    // SDK version
    private const val SDK_VERSION = "2.5.2"

    // Unity SDK version (only set when called from Unity wrapper)
    private var unitySdkVersion: String? = null

    // Provider for the current foreground activity
    private var currentActivityProvider: (() -> Activity?)? = null

    /**
     * Sets a provider for the current foreground activity.
     */
    fun setCurrentActivityProvider(provider: (() -> Activity?)?) {
        // Passing null removes the provider. The default is installed only inside the first init,
        // so afterwards the foreground activity is reported as null.
        currentActivityProvider = provider
    }

    // Weak reference to the most recently resumed activity. Updated by the
    // application-level ActivityLifecycleCallbacks registered in init(). Used by
    // the default current activity provider.
    private var trackedActivityRef: WeakReference<Activity>? = null

    // Lazy AppLovin SDK provider - only created when ads are used
    private val applovinSdkProvider: () -> AppLovinSdk = {
        AppLovinSdk.getInstance(context)
    }
    // Lazy ApplovinInitializer - only created when mediation is applovin
    val applovinInitializer: ApplovinInitializer by lazy {
        // Context is read through a lambda when it is used, not when this initializer is built.
        // The lateinit only has to be set by init before the initializer does any work.
        ApplovinInitializer(applovinSdkProvider, contextProvider = { context })
    }

    /**
     * This is assigned only on the ads path. In analytics-only mode, reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mediationInitializer: MediationInitializer
        private set

    // Unique ID generator
    val uniqueIdGenerator: UniqueIdGenerator by lazy {
        UniqueIdGenerator()
    }

    // Privacy settings
    val privacySettings: PrivacySettings by lazy {
        PrivacySettings()
    }

    // AppLovin functions, set up with the ads components
    lateinit var applovinFunctions: GarsavanApplovinFunctions

    // Fullscreen ad adapter
    lateinit var fullscreenAdapter: FullscreenAdapter
        private set

    // Ad loaders, one per format
    lateinit var interstitialAdLoader: FullscreenAdLoader
        private set
    lateinit var rewardedAdLoader: FullscreenAdLoader
        private set

    /**
     * Initializes all dependencies for the SDK
     *
     * @param context Application or activity context
     */
    @Synchronized
    @Throws(UnsupportedEncodingException::class)
    fun init(
        context: Context,
        config: GarsavanInitConfig,
        mediationInfo: GarsavanMediationInfo?,
        unitySdkVersion: String?
    ) {
        // If already fully initialized, handle upgrade or ignore duplicate calls
        if (isInitialized) {
            val storedInitConfig = storedConfig
            if (storedInitConfig != config) {
                // The config is compared with equals. A second init never replaces the stored
                // config, so a changed apiKey, appId or user ID is ignored with only this log.
                GarsavanLogger.error(
                    LOG_TAG,
                    "init called with a different GarsavanInitConfig than the original; keeping the original config"
                )
            }
            // Allow upgrading from analytics-only to full mode with ads
            if (mediationInfo != null && !isAdsInitialized && storedInitConfig != null) {
                GarsavanLogger.info(LOG_TAG, "Upgrading from analytics-only to full mode with ads")
                // The upgrade reuses the stored config, not the one passed to this call. A second
                // call that brings mediationInfo after ads are already initialized does nothing.
                initializeAdsComponents(storedInitConfig, mediationInfo)
                // The flag is set only after every ads component is built. If that build throws,
                // the flag stays false and a later init call retries the upgrade.
                isAdsInitialized = true
            }
            return
        }
        this.storedConfig = config

        // Store Unity SDK version if provided
        this.unitySdkVersion = unitySdkVersion

        // Log SDK version
        if (unitySdkVersion != null) {
            GarsavanLogger.info(LOG_TAG, "Garsavan SDK: native v$SDK_VERSION, unity v$unitySdkVersion")
        } else {
            GarsavanLogger.info(LOG_TAG, "Garsavan SDK: v$SDK_VERSION")
        }

        // The application context is stored because this object outlives any Activity. Holding an
        // Activity here would keep it alive after onDestroy.
        this.context = context.applicationContext

        // Resolve the backend endpoint once for the whole SDK
        baseEndpoint = CustomDomain.resolveEndpoint(initParameters(config)) {
            ProdOrDevEnvironment.PROD.provide(config.appId)
        }

        // Track the foreground activity for the lifecycle of the app. Stored
        // weakly so we never leak an Activity past its onDestroy.
        runCatching {
            (context.applicationContext as? Application)?.apply {
                // Unregistering first keeps at most one registration of the tracker, so each
                // lifecycle event fires it once. An init that threw before isInitialized was set
                // is later run again, and would otherwise register it a second time.
                unregisterActivityLifecycleCallbacks(foregroundActivityTracker)
                registerActivityLifecycleCallbacks(foregroundActivityTracker)
                if (context is Activity) {
                    // The activity passed to init may already be resumed, and onActivityResumed
                    // will not fire for it until its next resume. Seeding the reference here
                    // covers that gap.
                    trackedActivityRef = WeakReference(context)
                }
                if (currentActivityProvider == null) {
                    // A provider set through setCurrentActivityProvider before init takes
                    // priority. This default is installed only when none is set, and a later call
                    // to setCurrentActivityProvider replaces it.
                    currentActivityProvider = { trackedActivityRef?.get() }
                }
            }
        }.exceptionOrNull()?.let { e ->
            GarsavanLogger.warn(LOG_TAG, "Failed to register ActivityLifecycleCallbacks: ${e.message}", e)
        }

        // Initialize connectivity monitor
        this.connectivityMonitor = ConnectivityMonitor(this.context)
        // Initialize local storage with fallback to in-memory if DataStore init fails
        this.storage = try {
            LocalStorageImpl(context)
        } catch (e: Exception) {
            GarsavanLogger.error(LOG_TAG, "DataStore init failed, falling back to in-memory storage", e)
            // This fallback keeps the SDK running, but stored data is then lost when the process
            // ends.
            InMemoryLocalStorage()
        }

        // Initialize session manager with fallback
        this.sessionManager = try {
            SessionManager(this.storage, this.timeProvider)
        } catch (e: Exception) {
            GarsavanLogger.error(LOG_TAG, "SessionManager init failed, falling back to defaults", e)
            // The fallback session manager gets its own in-memory storage, separate from the
            // storage field above. Its session state is never persisted.
            SessionManager(InMemoryLocalStorage(), this.timeProvider)
        }

        // Initialize events API client
        this.eventsApiClient = EventsApiClient(
            sdkScope,
            config.apiKey,
            baseEndpoint,
            timeProvider,
            applicationLifecycleObserver,
            localStorage = storage,
            connectivityMonitor = connectivityMonitor,
            appId = config.appId,
            sdkVersion = SDK_VERSION,
            userId = config.internalUserId,
        ) { remoteDebugLog }

        // Initialize device info provider
        this.deviceInfoProvider = DeviceInfoProvider(
            context,
            sessionManager,
            CachedGaidProvider(
                DefaultGaidProvider(context),
                sdkScope
            ),
            unitySdkVersion = unitySdkVersion
        )

        // Initialize repository
        this.eventRepository = EventRepository(
            eventsApiClient,
            config.appId,
            timeProvider,
            config.internalUserId,
            SDK_VERSION,
            deviceInfoProvider,
            uniqueIdGenerator
        )

        // Wire the remote debug-log transport now that the event pipeline exists.
        remoteDebugLog = createRemoteDebugLog(config.appId, config.internalUserId)

        // Create public API implementation
        analytics = AnalyticsImpl(sdkScope, eventRepository)

        // If no mediation info provided, stop here (Phase 1 - unmediated)
        if (mediationInfo == null) {
            // isInitialized is set only at the end of each path. An exception earlier in init
            // leaves it false, and the next call runs the full sequence again.
            isInitialized = true
            return
        }

        // Continue with ads initialization (Phase 2 - mediated)
        initializeAdsComponents(config, mediationInfo)
        isAdsInitialized = true
        isInitialized = true
    }

    private fun initParameters(config: GarsavanInitConfig) = config.parameters

    /**
     * Builds the remote debug-log transport, or [RemoteDebugLog.Noop] when the user is
     * neither sampled nor forced on via the `debug.garsavan.remote_log_force` system property.
     *
     * Wrapped defensively: anything throwing falls back to [RemoteDebugLog.Noop] so a builder
     * error can never take down init().
     */
    private fun createRemoteDebugLog(appId: String, internalUserId: String): RemoteDebugLog {
        return try {
            // Any exception from sampling, the property read or the client setup lands in the
            // catch below and yields Noop, so init is not aborted by it.
            val sampled = UserSampler.isSampled(internalUserId, 1)
            // The system property is only consulted for users that are not sampled
            val forced = !sampled &&
                AndroidHandler.getAndroidSystemProperty("debug.garsavan.remote_log_force")
                    .toBoolean()
            if (forced) {
                GarsavanLogger.warn(LOG_TAG, "remoteDebugLog forced via debug.garsavan.remote_log_force")
            }
            // Noop is returned when the user is neither sampled nor forced. The remote transport
            // is built only when one of the two holds.
            if (!sampled && !forced) return RemoteDebugLog.Noop

            val environment = ProdOrDevEnvironment.resolve(appId)
            RemoteDebugLogImpl(
                scope = sdkScope,
                client = AxiomDebugLogClient(
                    // The init parameter customDomain points the ingest at another host, as it does the backend.
                    baseUrl = CustomDomain.resolveEndpoint(storedConfig?.parameters) { "https://eu-central-1.aws.edge.axiom.co" },
                    dataset = environment.axiomDataset,
                    token = environment.axiomToken
                ),
                eventRepository = eventRepository,
                appId = appId,
                internalUserId = internalUserId,
                sdkVersion = SDK_VERSION,
                isHoldout = { if (::configRepository.isInitialized) configRepository.isHoldout else null },
                currentTimeMillis = { timeProvider.currentTimeMillis() }
            )
        } catch (e: Exception) {
            // Only Exception is caught. Errors still propagate out of init.
            GarsavanLogger.warn(LOG_TAG, "remoteDebugLog init failed; using Noop", e)
            RemoteDebugLog.Noop
        }
    }

    /**
     * Initializes ads components after mediation detection.
     * @param initConfig The initialization config
     * @param mediationInfo The mediation configuration
     */
    private fun initializeAdsComponents(initConfig: GarsavanInitConfig, mediationInfo: GarsavanMediationInfo) {
        mediationType = mediationInfo.mediationType
        // The mediator name is taken once here and passed to both fullscreen loaders.
        val mediationName = mediationInfo.mediationType.mediatorName

        // Initialize config API and repository
        configApiClient = ConfigApiClient(
            initConfig.apiKey,
            initConfig.appId,
            baseEndpoint,
            remoteDebugLog = { remoteDebugLog }
        )
        // The cache shares the same storage as the events client. This may be the in-memory
        // fallback when DataStore failed.
        val configCache = ConfigCache(storage, timeProvider, initConfig.internalUserId)
        configRepository = ConfigRepositoryImpl(
            configApiClient = configApiClient,
            cacheManager = configCache,
            mediationType = mediationInfo.mediationType,
            userId = initConfig.internalUserId,
            version = SDK_VERSION,
            unitySdkVersion = unitySdkVersion,
            timeZone = TimeZone.getDefault(),
            locale = Locale.getDefault(),
            timeProvider = timeProvider,
            deviceInfoProvider = deviceInfoProvider,
            isNetworkAvailable = { connectivityMonitor.isOnline() },
            uniqueIdGenerator = { uniqueIdGenerator() },
            remoteDebugLog = { remoteDebugLog }
        )

        // Initialize AppLovin Ad Review functions with consent/privacy data
        val applovinAdReviewReporter = AppLovinAdReviewReporter(
            eventRepository = eventRepository,
            scope = adsScope,
            isHoldout = { configRepository.isHoldout },
            initOutcome = { configRepository.initOutcome },
            mediatorCountryCodeProvider = { mediationInitializer.countryCode },
        )
        applovinFunctions = ApplovinFunctions(
            context = context,
            applovinSdkProvider = applovinSdkProvider,
            mediationInfo = mediationInfo,
            activityProvider = {
                currentActivityProvider?.invoke()
            },
            reviewReporter = applovinAdReviewReporter
        )

        // Consent snapshot provider shared by the adapters and ad loaders
        val consentSnapshotProvider = ConsentSnapshotProvider(
            mediationType = mediationInfo.mediationType,
            context = context,
            privacySettings = privacySettings,
        )
        // A bound method reference calls snapshot() on every invocation, so the adapters and
        // loaders read the consent state current at that moment. They share one
        // ConsentSnapshotProvider.
        val consentSnapshotSource = consentSnapshotProvider::snapshot

        // Initialize mediation initializer based on type
        mediationInitializer = when (mediationInfo.mediationType) {
            GarsavanMediationInfo.GarsavanMediationType.MAX -> {
                // MAX reuses the lazy applovinInitializer, so the initializer exposed on this
                // object and the one used by the ads components are the same instance.
                applovinInitializer
            }
            GarsavanMediationInfo.GarsavanMediationType.LevelPlay -> {
                LevelPlayInitializer(
                    context = context,
                    getDeviceCountry = { deviceInfoProvider.getCountry() ?: "" },
                    remoteDebugLogProvider = { remoteDebugLog }
                )
            }
        }

        // Initialize adapters and ad loaders
        val adInstanceManager = AdInstanceManagerImpl(
            mediationType = mediationInfo.mediationType,
            context = context,
            uniqueIdGenerator = uniqueIdGenerator,
            countryCodeUpdater = { mediationInitializer.updateCountryCode(it) },
            configRepository = configRepository,
            applovinAdReviewReporter = applovinAdReviewReporter,
            consentSnapshotProvider = consentSnapshotSource,
            remoteDebugLogProvider = { remoteDebugLog }
        )

        // Continuous loading strategy used by the fullscreen adapter
        val loadingStrategy = ContinuousLoadingStrategy(
            scope = adsScope,
            adInstanceManager = adInstanceManager,
            configRepository = configRepository,
            connectivityMonitor = connectivityMonitor,
        )
        // One adapter serves both fullscreen loaders. The two loaders differ only in adFormatType.
        fullscreenAdapter = FullscreenAdapterImpl(
            scope = adsScope,
            configRepository = configRepository,
            adInstanceManager = adInstanceManager,
            loadingStrategy = loadingStrategy,
        )

        interstitialAdLoader = FullscreenAdLoader(
            scope = adsScope,
            eventRepository = eventRepository,
            adapter = fullscreenAdapter,
            adFormatType = GarsavanAdFormatType.INTER,
            getMediationCountryCode = { mediationInitializer.countryCode },
            mediationName = mediationName,
            configRepository = configRepository,
            consentSnapshotProvider = consentSnapshotSource,
        )

        rewardedAdLoader = FullscreenAdLoader(
            scope = adsScope,
            eventRepository = eventRepository,
            adapter = fullscreenAdapter,
            adFormatType = GarsavanAdFormatType.REWARD,
            getMediationCountryCode = { mediationInitializer.countryCode },
            mediationName = mediationName,
            configRepository = configRepository,
            consentSnapshotProvider = consentSnapshotSource,
        )

        // Now that all dependencies are ready, initialize GarsavanAdsImpl with real dependencies
        garsavanAds = GarsavanAdsImpl(
            context = context,
            max = applovinFunctions,
            scope = adsScope,
            eventRepository = eventRepository,
            mediationInitializer = mediationInitializer,
            fullscreenAdapter = fullscreenAdapter,
            interstitialAdLoader = interstitialAdLoader,
            rewardedAdLoader = rewardedAdLoader,
            uniqueIdGenerator = uniqueIdGenerator,
            configRepository = configRepository,
            mediationInfo = mediationInfo,
            reviewReporter = applovinAdReviewReporter,
            consentSnapshotProvider = consentSnapshotSource,
        )
    }

    /**
     * Tracks the most recently resumed activity, held weakly in [trackedActivityRef].
     * Uses application-level callbacks so we don't have to spread
     * any code across other SDK classes.
     */
    private val foregroundActivityTracker = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            trackedActivityRef = WeakReference(activity)
        }
        // The reference is cleared only when the paused activity is the one being held, compared
        // by identity. A pause for some other activity leaves the newer reference in place.
        // Between a pause and the next resume the default provider returns null.
        override fun onActivityPaused(activity: Activity) {
            if (trackedActivityRef?.get() === activity) {
                trackedActivityRef = null
            }
        }
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    private const val LOG_TAG = "DependencyContainer"
}
