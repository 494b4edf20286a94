/*
 * Holds the signed-in user's session. Sign-in is not part of this program, so no session is held
 * and the credential carries an empty token.
 */
package com.callalin.core.session;

import com.callalin.core.requestpostman.request.NXPAuthRequestCredential;

public final class NXToySessionManager {
    private static final NXToySessionManager instance = new NXToySessionManager();

    private volatile NXToySession session;

    private NXToySessionManager() {
    }

    public static NXToySessionManager getInstance() {
        return instance;
    }

    /** The current session, or null when no user is signed in. */
    public NXToySession getValidSession() {
        return session;
    }

    /** The current session, or an empty one (no user ID, serial number 0, type 0) when no user is signed in. */
    public NXToySession getSession() {
        NXToySession current = session;
        return current == null ? new NXToySession("", "") : current;
    }

    public NXPAuthRequestCredential getAuthRequestCredential() {
        NXToySession current = session;
        return current == null ? new NXPAuthRequestCredential("") : new NXPAuthRequestCredential(current.getToken());
    }
}
