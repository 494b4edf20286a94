package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.util.Locale;

/**
 * Stand-in for the AppLovin MAX SDK's entry point (an ad service, not rebuilt): one instance per
 * process; initialize completes on the main thread with the device's country as the country code;
 * the mediation debugger is only logged (tag "AppLovinSdk").
 */
public class AppLovinSdk {
    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk instance;
    /** The application context, read by the static privacy calls that take none. */
    static Context appContext;

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private final AppLovinSdkConfiguration configuration = new AppLovinSdkConfiguration(settings);
    private final AppLovinCmpService cmpService = new AppLovinCmpService(settings);
    private final AppLovinEventService eventService = new AppLovinEventService();
    private volatile boolean initialized;

    public static synchronized AppLovinSdk getInstance(Context context) {
        appContext = context.getApplicationContext();
        if (instance == null) instance = new AppLovinSdk();
        return instance;
    }

    public boolean isInitialized() { return initialized; }

    public AppLovinSdkConfiguration getConfiguration() { return configuration; }

    public AppLovinSdkSettings getSettings() { return settings; }

    public AppLovinCmpService getCmpService() { return cmpService; }

    public AppLovinEventService getEventService() { return eventService; }

    public void initialize(AppLovinSdkInitializationConfiguration config, SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            String country = Locale.getDefault().getCountry();
            configuration.countryCode = (country.isEmpty() ? "us" : country).toLowerCase(Locale.ROOT);
            initialized = true;
            Log.i("AppLovinSdk", "initialized for key " + config.getSdkKey() + " (" + config.getMediationProvider() + ")");
            listener.onSdkInitialized(configuration);
        });
    }

    public void showMediationDebugger() {
        Log.i("AppLovinSdk", "mediation debugger shown");
    }
}
