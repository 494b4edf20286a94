/*
 * Reports whether the device has a connected active network and lets other code wait for one. A
 * network callback registered once in init runs every listener each time a network with internet
 * capability becomes available. awaitConnected adds a temporary listener for each wait and also
 * polls isOnline, so it returns even when no callback fires.
 */
package com.garsavan.internal.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.garsavan.internal.util.GarsavanLogger
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/** Tells whether the device is online, and calls its listeners each time a network comes up. */
internal class ConnectivityMonitor(context: Context) {
    /**
     * Null when the service is missing; isOnline then returns false and no callback is registered.
     */
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
    private val onConnectedListeners = CopyOnWriteArrayList<() -> Unit>()

    init {
        // A registration failure is only logged. Listeners then never fire, and awaitConnected
        // relies on its periodic checks.
        try {
            val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
            connectivityManager?.registerNetworkCallback(request, object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    onConnectedListeners.forEach { it() }
                }
            })
        } catch (e: Exception) {
            GarsavanLogger.warn("ConnectivityMonitor", "Network callback not registered: ${e.message}")
        }
    }

    @Suppress("DEPRECATION")
    fun isOnline(): Boolean = connectivityManager?.activeNetworkInfo?.isConnected == true

    fun addOnConnectedListener(listener: () -> Unit) {
        onConnectedListeners += listener
    }

    /** Returns once the device is online: at a network's arrival, or at the next check, every few seconds. */
    suspend fun awaitConnected() {
        while (!isOnline()) {
            val connected = CompletableDeferred<Unit>()
            val listener = { connected.complete(Unit); Unit }
            onConnectedListeners += listener
            try {
                // A null result from the timeout just loops back to check isOnline again.
                withTimeoutOrNull(5_000) { connected.await() }
            } finally {
                onConnectedListeners -= listener
            }
        }
    }
}
