/*
 * A Runnable with a native run method that keeps the ForwardingTarget given at construction;
 * loading the class calls apkvision_2.register.
 */
package com.unity3d.player.platform;

import apkvision.apkvision_2;

/** @noinspection unused*/
public final class ForwardingRunnable implements Runnable
{
    public final ForwardingTarget target;

    public ForwardingRunnable(ForwardingTarget target)
    {
        this.target = target;
    }

    @Override
    public final native void run();

    static {
        apkvision_2.register(113, ForwardingRunnable.class);
    }
}
