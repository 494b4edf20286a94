/*
 * A signed-in user's session: the user ID, the token that authorizes their requests, and the login
 * type (NXToyLoginType's value) it was made with.
 */
package com.callalin.core.session;

public class NXToySession {
    private final String userId;
    private final String token;
    /** The user's serial number; 0 until sign-in, which is not part of this program, gives one. */
    private long nexonSn;
    private final int type;

    public NXToySession(String userId, String token) {
        this(userId, token, 0);
    }

    public NXToySession(String userId, String token, int type) {
        this.userId = userId;
        this.token = token;
        this.type = type;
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

    public int getType() {
        return type;
    }
}
