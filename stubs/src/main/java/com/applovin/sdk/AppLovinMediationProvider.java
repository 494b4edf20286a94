package com.applovin.sdk;

/** Stand-in for the AppLovin MAX SDK's mediation provider names. */
public final class AppLovinMediationProvider {
    public static final String MAX = "max";

    private AppLovinMediationProvider() {}
}
