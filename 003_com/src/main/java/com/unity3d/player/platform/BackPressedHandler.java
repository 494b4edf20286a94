/*
 * Holds back-press state: a fallback Runnable, a callback that starts null and an enabled flag,
 * while registering and unregistering the callback are done by native methods.
 */
package com.unity3d.player.platform;

import apkvision.apkvision_2;

/** @noinspection unused*/
public class BackPressedHandler
{
    public final Runnable fallbackAction;
    public BackPressedCallback callback = null;
    public boolean enabled = true;

    public BackPressedHandler(Runnable runnable)
    {
        this.fallbackAction = runnable;
    }

    public native void registerOnBackPressedCallback();

    public native void unregisterOnBackPressedCallback();

    static {
        apkvision_2.register(112, BackPressedHandler.class);
    }
}
