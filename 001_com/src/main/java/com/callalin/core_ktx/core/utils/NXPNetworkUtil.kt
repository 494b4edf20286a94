/*
 * The texts shown to the user for network errors, in the user's language: Korean for a "ko"
 * locale, English for any other.
 */
package com.callalin.core_ktx.core.utils

import com.callalin.core_ktx.core.NXPErrorCode

object NXPNetworkUtil {
    private val englishTexts = mapOf(
        NXPErrorCode.NETWORK_TIMEOUT to "The network timed out. Please check your connection and try again.",
        NXPErrorCode.NETWORK_UNAVAILABLE to "The network is unavailable. Please check your connection.",
        NXPErrorCode.NETWORK_CONNECTION_LOST to "The connection to the server was lost. Please try again later.",
        NXPErrorCode.UNKNOWN_ERROR to "An unknown error occurred. Please try again later."
    )
    private val koreanTexts = mapOf(
        NXPErrorCode.NETWORK_TIMEOUT to "네트워크 응답 시간이 초과되었습니다. 연결 상태를 확인한 후 다시 시도해 주세요.",
        NXPErrorCode.NETWORK_UNAVAILABLE to "네트워크에 연결할 수 없습니다. 연결 상태를 확인해 주세요.",
        NXPErrorCode.NETWORK_CONNECTION_LOST to "서버와의 연결이 끊어졌습니다. 잠시 후 다시 시도해 주세요.",
        NXPErrorCode.UNKNOWN_ERROR to "알 수 없는 오류가 발생했습니다. 잠시 후 다시 시도해 주세요."
    )

    /** The texts asked for by name: check_network, the network-unavailable text. */
    enum class ResourceId(val errorCode: NXPErrorCode) {
        check_network(NXPErrorCode.NETWORK_UNAVAILABLE)
    }

    fun getLocaleText(locale: String, resourceId: ResourceId): String = convertLocalizedErrorText(locale, resourceId.errorCode).orEmpty()

    /**
     * The text for the code in the locale's language, or null for a code that has none.
     */
    fun convertLocalizedErrorText(locale: String, errorCode: NXPErrorCode): String? =
        (if (locale.startsWith("ko")) koreanTexts else englishTexts)[errorCode]
}
