package com.applovin.sdk;

import android.content.Context;
import java.util.List;

/** Stand-in for the AppLovin MAX SDK's initialization configuration: the SDK key and mediation provider. */
public class AppLovinSdkInitializationConfiguration {
    private final String sdkKey;
    private final String mediationProvider;

    private AppLovinSdkInitializationConfiguration(Builder builder) {
        sdkKey = builder.sdkKey;
        mediationProvider = builder.mediationProvider;
    }

    public static Builder builder(String sdkKey, Context context) { return new Builder(sdkKey); }

    public String getSdkKey() { return sdkKey; }
    public String getMediationProvider() { return mediationProvider; }

    public static class Builder {
        private final String sdkKey;
        private String mediationProvider;

        Builder(String sdkKey) { this.sdkKey = sdkKey; }
        public Builder setMediationProvider(String provider) { mediationProvider = provider; return this; }
        /**
         * The ids are dropped here; the SDK marks those devices as test devices that get test ads.
         */
        public Builder setTestDeviceAdvertisingIds(List<String> ids) { return this; }
        public AppLovinSdkInitializationConfiguration build() { return new AppLovinSdkInitializationConfiguration(this); }
    }
}
