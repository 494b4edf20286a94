/*
 * What authorizes a request to the SDK servers: the session's token.
 */
package com.callalin.core.requestpostman.request;

public final class NXPAuthRequestCredential {
    private final String token;

    public NXPAuthRequestCredential(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
