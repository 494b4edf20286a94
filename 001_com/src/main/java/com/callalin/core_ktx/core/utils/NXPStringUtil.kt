package com.callalin.core_ktx.core.utils

import java.net.URLDecoder

object NXPStringUtil {
    /** "a=1&b=x%20y" gives {a=1, b=x y}: each pair split at its first '=', the value URL-decoded; a key alone gives "". */
    @JvmStatic
    fun parseQueryString(query: String): Map<String, String> =
        query.split('&').filter { it.isNotEmpty() }.associate { pair ->
            pair.substringBefore('=') to URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
        }
}
