/*
 * The answer of a Gtable fetch, kept by NXPService.
 */
package com.callalin.core_ktx.core.networking.rpcs.inface.gtable.response

import com.callalin.core_ktx.core.networking.interfaces.NXPResponse

class NXPGtableResponse : NXPResponse
