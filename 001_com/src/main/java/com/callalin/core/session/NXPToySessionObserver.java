/*
 * Told of the session the SDK holds: onChange when another user signs in or the user signs out
 * (null), onUpdate when the signed-in user's session is renewed.
 */
package com.callalin.core.session;

public interface NXPToySessionObserver {
    void onChange(NXToySession session);

    void onUpdate(NXToySession session);
}
