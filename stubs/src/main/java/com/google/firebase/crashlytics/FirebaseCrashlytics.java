package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics (the service cannot be had): the members the analytics code
 * calls, each logging what it is given (tag FirebaseCrashlytics).
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCustomKey(String key, String value) {
        Log.i("FirebaseCrashlytics", "setCustomKey(" + key + ", " + value + ")");
    }

    public void recordException(Throwable throwable) {
        Log.i("FirebaseCrashlytics", "recordException(" + throwable + ")");
    }
}
