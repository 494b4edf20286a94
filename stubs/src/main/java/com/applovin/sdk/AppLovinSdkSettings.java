package com.applovin.sdk;

import android.net.Uri;
import android.util.Log;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for the AppLovin MAX SDK's settings: it holds what is set (extra parameters are also logged, tag "AppLovinSdkSettings"). */
public class AppLovinSdkSettings {
    /** Stand-in for the SDK's terms and privacy policy (consent) flow settings. */
    public static class TermsAndPrivacyPolicyFlowSettings {
        private boolean enabled;
        private boolean showAlertInGdpr;
        private Uri privacyPolicyUri;
        private Uri termsOfServiceUri;
        AppLovinSdkConfiguration.ConsentFlowUserGeography debugUserGeography;

        public boolean isEnabled() { return enabled; }
        public void setEnabled(boolean enabled) { this.enabled = enabled; }
        /**
         * Stored only; the SDK uses it to show its terms and privacy alert to users in GDPR
         * regions.
         */
        public void setShowTermsAndPrivacyPolicyAlertInGdpr(boolean show) { showAlertInGdpr = show; }
        public Uri getPrivacyPolicyUri() { return privacyPolicyUri; }
        public void setPrivacyPolicyUri(Uri uri) { privacyPolicyUri = uri; }
        public Uri getTermsOfServiceUri() { return termsOfServiceUri; }
        public void setTermsOfServiceUri(Uri uri) { termsOfServiceUri = uri; }
        public void setDebugUserGeography(AppLovinSdkConfiguration.ConsentFlowUserGeography geography) { debugUserGeography = geography; }
    }

    private final TermsAndPrivacyPolicyFlowSettings flowSettings = new TermsAndPrivacyPolicyFlowSettings();
    private final Map<String, String> extraParameters = new HashMap<>();
    private String userIdentifier;
    private boolean verboseLogging;
    private boolean muted;

    public String getUserIdentifier() { return userIdentifier; }
    public void setUserIdentifier(String userIdentifier) { this.userIdentifier = userIdentifier; }
    /**
     * Stored only; the SDK's verbose logging writes detailed SDK logs, none of which appear here.
     */
    public void setVerboseLogging(boolean verbose) { verboseLogging = verbose; }
    public boolean isMuted() { return muted; }
    public void setMuted(boolean muted) { this.muted = muted; }
    public TermsAndPrivacyPolicyFlowSettings getTermsAndPrivacyPolicyFlowSettings() { return flowSettings; }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
        Log.i("AppLovinSdkSettings", "extra parameter " + key + "=" + value);
    }
}
