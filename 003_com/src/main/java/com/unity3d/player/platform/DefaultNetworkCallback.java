/*
 * Receives the platform's default-network events for one NetworkConnectivity, kept as owner; the
 * capability-change, lost and unavailable handlers are all native.
 */
package com.unity3d.player.platform;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import apkvision.apkvision_2;

/** @noinspection unused*/
public final class DefaultNetworkCallback extends ConnectivityManager.NetworkCallback
{
    public final NetworkConnectivity owner;

    public DefaultNetworkCallback(NetworkConnectivity connectivity)
    {
        // NetworkConnectivity creates this before registering it, so owner is already set when any
        // event arrives.
        owner = connectivity;
    }

    @Override
    public final native void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities);

    @Override
    public final native void onLost(Network network);

    @Override
    public final native void onUnavailable();

    static {
        apkvision_2.register(110, DefaultNetworkCallback.class);
    }
}
