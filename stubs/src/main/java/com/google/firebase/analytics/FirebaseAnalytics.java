/*
 * Nothing here reaches Firebase's servers, unlike the library, which uploads what it is given.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Firebase Analytics (the service cannot be had): the members the analytics code
 * calls, each logging what it is given (tag FirebaseAnalytics).
 */
public class FirebaseAnalytics {
    public enum ConsentType { ANALYTICS_STORAGE, AD_STORAGE }

    /**
     * Lacks DENIED, which Firebase's ConsentStatus has.
     */
    public enum ConsentStatus { GRANTED }

    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        Log.i("FirebaseAnalytics", "setAnalyticsCollectionEnabled(" + enabled + ")");
    }

    public void setConsent(Map<ConsentType, ConsentStatus> consent) {
        Log.i("FirebaseAnalytics", "setConsent(" + consent + ")");
    }

    public void setDefaultEventParameters(Bundle parameters) {
        Log.i("FirebaseAnalytics", "setDefaultEventParameters(" + parameters + ")");
    }

    public void logEvent(String name, Bundle parameters) {
        Log.i("FirebaseAnalytics", "logEvent(" + name + ", " + parameters + ")");
    }
}
