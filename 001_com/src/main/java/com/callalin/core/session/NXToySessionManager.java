/*
 * Holds the signed-in user's session. Sign-in is not part of this program: the host's sign-in hands
 * its session over (setSession; null on sign-out), and until then no session is held and the
 * credential carries an empty token. Observers hear of each change.
 */
package com.callalin.core.session;

import com.callalin.core.requestpostman.request.NXPAuthRequestCredential;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NXToySessionManager {
    private static final NXToySessionManager instance = new NXToySessionManager();

    private volatile NXToySession session;
    private final List<NXPToySessionObserver> observers = new CopyOnWriteArrayList<>();

    private NXToySessionManager() {
    }

    public static NXToySessionManager getInstance() {
        return instance;
    }

    public void addToySessionObserver(NXPToySessionObserver observer) {
        observers.add(observer);
    }

    /** Holds the session; observers get onUpdate when the same user stays signed in, else onChange. */
    public void setSession(NXToySession newSession) {
        NXToySession old = session;
        session = newSession;
        boolean sameUser = old != null && newSession != null && old.getUserId().equals(newSession.getUserId());
        for (NXPToySessionObserver observer : observers) {
            if (sameUser) observer.onUpdate(newSession);
            else observer.onChange(newSession);
        }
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
