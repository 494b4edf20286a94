/*
 * Wraps an optional network callback so that a fetched Gtable response is stored in NXPService,
 * and a failure is logged, before either is forwarded.
 */
package com.callalin.core_ktx.service

import com.callalin.core_ktx.core.log.ToyLog
import com.callalin.core_ktx.core.log.model.DefaultCategory
import com.callalin.core_ktx.core.networking.NXPError
import com.callalin.core_ktx.core.networking.NXPNetworkCallback
import com.callalin.core_ktx.core.networking.rpcs.inface.gtable.response.NXPGtableResponse

class FetchGtableCallback(private val callback: NXPNetworkCallback<NXPGtableResponse>?): NXPNetworkCallback<NXPGtableResponse> {
    override fun onSuccess(response: NXPGtableResponse) {
        // Storing first means the wrapped callback already sees the new Gtable in NXPService.
        NXPService.setGtable(response)
        callback?.onSuccess(response)
    }

    override fun onFailure(nxpError: NXPError) {
        // A null errorText is logged as an empty string.
        ToyLog.e(
            DefaultCategory.COMMON, "fetch Gtable Failed.",
            nxpError.errorCode,
            nxpError.errorText ?: ""
        )
        callback?.onFailure(nxpError)
    }
}
