package com.applovin.sdk;

import android.util.Log;
import java.util.Map;

/** Stand-in for the AppLovin MAX SDK's event service: each tracked event is logged (tag "AppLovinEventService"). */
public class AppLovinEventService {
    public void trackEvent(String name, Map<String, String> parameters) {
        Log.i("AppLovinEventService", name + " " + parameters);
    }
}
