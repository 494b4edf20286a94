/*
 * Receives the answer of a request, or the error it failed with, on the main thread.
 */
package com.callalin.core_ktx.core.networking

interface NXPNetworkCallback<T> {
    fun onSuccess(response: T)

    fun onFailure(nxpError: NXPError)
}
