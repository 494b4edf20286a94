/*
 * The SDK's service state: the Gtable last fetched, and the sign-in environment the host runs the
 * service in (null for the general one).
 */
package com.callalin.core_ktx.service

import com.callalin.core_ktx.auth.NXPAuthenticationEnvironment
import com.callalin.core_ktx.core.networking.rpcs.inface.gtable.response.NXPGtableResponse

object NXPService {
    @Volatile
    private var gtable: NXPGtableResponse? = null

    @Volatile
    var authenticationEnvironment: NXPAuthenticationEnvironment? = null

    fun setGtable(gtable: NXPGtableResponse) {
        this.gtable = gtable
    }

    fun getGtable(): NXPGtableResponse? = gtable
}
