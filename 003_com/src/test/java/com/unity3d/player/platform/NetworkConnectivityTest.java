/*
 * Checks that NetworkConnectivity reads the active network's transport once, when constructed:
 * cellular gives networkType 1, Wi-Fi or Ethernet 2, no capabilities 0. It also checks that the
 * constructor registers its callback with ConnectivityManager. typeWith sets the shadow's
 * capabilities for the active network and then builds a fresh instance to read the value.
 */
package com.unity3d.player.platform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class NetworkConnectivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);

    private int typeWith(Integer transport) {
        if (transport == null) {
            // Null capabilities mean no transport is known, so 0 is expected.
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), null);
        } else {
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addTransportType(transport);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        }
        // A new instance per case, since the type is only read in the constructor; each one also
        // registers its own callback.
        return new NetworkConnectivity(context).networkType;
    }

    @Test
    public void networkTypeFollowsTheActiveTransportAndTheCallbackIsRegistered() {
        assertEquals(1, typeWith(NetworkCapabilities.TRANSPORT_CELLULAR));
        assertEquals(2, typeWith(NetworkCapabilities.TRANSPORT_WIFI));
        assertEquals(2, typeWith(NetworkCapabilities.TRANSPORT_ETHERNET));
        assertEquals(0, typeWith(null));
        NetworkConnectivity connectivity = new NetworkConnectivity(context);
        assertTrue(shadowOf(cm).getNetworkCallbacks().contains(connectivity.callback));
        // The callback's handlers belong to the engine's native side, so it leaves before the network goes.
        cm.unregisterNetworkCallback(connectivity.callback);
        // With no active network at all, the type falls back to 0.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(0, new NetworkConnectivity(context).networkType);
    }
}
