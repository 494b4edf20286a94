package com.unity3d.player.platform;

import apkvision.apkvision_2;

/** @noinspection unused*/
public abstract class NativeLog
{
    public static boolean registered;

    /**
     * Implemented natively; its caller passes priority Log.ERROR with its message.
     */
    public static native void Log(int priority, String message);

    static {
        apkvision_2.register(109, NativeLog.class);
    }
}
