/*
 * Reads the device's network type once, at construction, from the active network's capabilities
 * and stores it in networkType as a NetworkType constant. It then registers a
 * DefaultNetworkCallback whose owner is this object, so later default-network changes go to that
 * callback.
 */
package com.unity3d.player.platform;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import apkvision.apkvision_2;

/** @noinspection unused*/
public final class NetworkConnectivity
{
    public final ConnectivityManager connectivityManager;
    public final DefaultNetworkCallback callback;
    /**
     * Stays NONE if ConnectivityManager is unavailable, since the constructor then returns
     * before registering any callback.
     */
    public int networkType = NetworkType.NONE;

    public NetworkConnectivity(Context context)
    {
        // Created before the service lookup so the final field is assigned even when the
        // constructor returns early.
        this.callback = new DefaultNetworkCallback(this);
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null)
        {
            NativeLog.Log(Log.ERROR, "NetworkConnectivity: ConnectivityManager not found");
            return;
        }

        // If there is no active network, or it has no capabilities, the type stays NONE.
        networkType = NetworkType.NONE;
        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork != null)
        {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
            if (capabilities != null)
            {
                // Cellular maps to MOBILE (1); any other transport, such as Wi-Fi, maps to
                // LOCAL_AREA_NETWORK (2).
                networkType = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? NetworkType.MOBILE : NetworkType.LOCAL_AREA_NETWORK;
            }
        }
        // Registered only after the first reading, so the callback handles only changes after it.
        connectivityManager.registerDefaultNetworkCallback(callback);
    }

    public final native void a();

    // Reachability values: no network, carrier data, any other transport
    static class NetworkType
    {
        private static final int NONE = 0;
        private static final int MOBILE = 1;
        private static final int LOCAL_AREA_NETWORK = 2;
    }

    static {
        apkvision_2.register(111, NetworkConnectivity.class);
    }
}
