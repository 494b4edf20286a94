package com.applovin.sdk;

/** Stand-in for the AppLovin MAX SDK's consent (CMP) error. */
public class AppLovinCmpError {
    private final String message;

    public AppLovinCmpError(String message) { this.message = message; }

    public String getMessage() { return message; }
}
