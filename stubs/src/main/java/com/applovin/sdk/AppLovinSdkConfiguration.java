package com.applovin.sdk;

/**
 * Stand-in for the AppLovin MAX SDK's configuration after initialization: the country code, and a
 * consent geography that is the debug geography of the consent flow settings when one is set, else
 * OTHER once initialized (UNKNOWN before).
 */
public class AppLovinSdkConfiguration {
    public enum ConsentFlowUserGeography { UNKNOWN, GDPR, OTHER }

    public enum ConsentDialogState { UNKNOWN, APPLIES, DOES_NOT_APPLY }

    private final AppLovinSdkSettings settings;
    volatile String countryCode = "";

    AppLovinSdkConfiguration(AppLovinSdkSettings settings) { this.settings = settings; }

    public String getCountryCode() { return countryCode; }

    public ConsentFlowUserGeography getConsentFlowUserGeography() {
        ConsentFlowUserGeography debug = settings.getTermsAndPrivacyPolicyFlowSettings().debugUserGeography;
        if (debug != null) return debug;
        return countryCode.isEmpty() ? ConsentFlowUserGeography.UNKNOWN : ConsentFlowUserGeography.OTHER;
    }

    public ConsentDialogState getConsentDialogState() {
        switch (getConsentFlowUserGeography()) {
            case GDPR: return ConsentDialogState.APPLIES;
            case OTHER: return ConsentDialogState.DOES_NOT_APPLY;
            default: return ConsentDialogState.UNKNOWN;
        }
    }

    @Override public String toString() { return "AppLovinSdkConfiguration{countryCode=" + countryCode + "}"; }
}
