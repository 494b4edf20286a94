package com.applovin.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the AppLovin MAX SDK's consent (CMP) service: a CMP is supported when the consent flow
 * settings are enabled; showing it for an existing user shows nothing and completes on the main
 * thread, without an error when a CMP is supported, else with one.
 */
public class AppLovinCmpService {
    public interface OnCompletedListener {
        void onCompleted(AppLovinCmpError error);
    }

    private final AppLovinSdkSettings settings;

    AppLovinCmpService(AppLovinSdkSettings settings) { this.settings = settings; }

    public boolean hasSupportedCmp() { return settings.getTermsAndPrivacyPolicyFlowSettings().isEnabled(); }

    public void showCmpForExistingUser(Activity activity, OnCompletedListener listener) {
        AppLovinCmpError error = hasSupportedCmp() ? null : new AppLovinCmpError("No supported CMP is integrated");
        new Handler(Looper.getMainLooper()).post(() -> listener.onCompleted(error));
    }
}
