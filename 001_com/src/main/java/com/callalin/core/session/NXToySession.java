/*
 * A signed-in user's session: the user ID and the token that authorizes their requests.
 */
package com.callalin.core.session;

public class NXToySession {
    private final String userId;
    private final String token;
    /** The user's serial number; 0 until sign-in, which is not part of this program, gives one. */
    private long nexonSn;

    public NXToySession(String userId, String token) {
        this.userId = userId;
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public long getNexonSn() {
        return nexonSn;
    }
}
