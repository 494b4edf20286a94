/*
 * A failed request: its code, the text shown to the user, and the detail of what happened (the
 * server's answer or the local cause), read as errorResponse or errorDetail. It is an Exception so
 * that it can travel as the failure of a Result. The stack trace of a local cause, when there is
 * one, is kept as text in errorStackTrace.
 */
package com.callalin.core_ktx.core.networking

import com.callalin.core.preference.NXToyCommonPreferenceController
import com.callalin.core_ktx.core.NXPErrorCode
import com.callalin.core_ktx.core.log.ToyLog
import com.callalin.core_ktx.core.log.model.DefaultCategory
import com.callalin.core_ktx.core.networking.interfaces.NXPRequest
import com.callalin.core_ktx.core.networking.interfaces.NXPResponse
import com.callalin.core_ktx.core.networking.interfaces.assembledParameters
import com.callalin.core_ktx.core.utils.NXPNetworkUtil
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class NXPError(
    val errorCode: Int,
    val errorText: String?,
    val errorResponse: String? = null,
    stackTrace: String? = null
) : Exception(errorText) {
    val errorDetail: String?
        get() = errorResponse

    val errorStackTrace: String? = stackTrace
}

/*
 * Converts transport failures, unconvertible responses and HTTP status codes into NXPError values
 * for the networking layer. Connection failures are classified by exception type into timeout,
 * unavailable host, lost connection or unknown codes. Their localized text is chosen from the
 * locale stored in common preferences, and each one is logged at error level with the request URL
 * before it is returned. Parse errors carry the name of the expected response class, and status
 * mapping places codes into buckets by their hundreds range.
 */

/**
 * Rebuilds the full request URL only for logging by joining the base URL, path and assembled
 * parameters, then delegates to the string overload.
 */
internal fun createConnectionError(nxpRequest: NXPRequest, e: IOException): NXPError {
    val requestUrl = buildString {
        append(nxpRequest.baseUrl)
        append(nxpRequest.path)
        append(nxpRequest.assembledParameters())
    }
    return createConnectionError(requestUrl, e)
}

internal fun createConnectionError(requestUrl: String, e: IOException): NXPError {
    // Read once and used by whichever branch matches to pick its localized errorText.
    val locale: String = NXToyCommonPreferenceController.getInstance().getLocale()
    // Any IOException that is not one of the three listed types, such as an SSLException, falls
    // through to the else branch.
    val error = when (e) {
        is SocketTimeoutException -> {
            ToyLog.d(message = "Catch Network time out, Please check your network environment. ")
            NXPError(
                errorCode = NXPErrorCode.NETWORK_TIMEOUT.code,
                errorText = NXPNetworkUtil.convertLocalizedErrorText(
                    locale,
                    NXPErrorCode.NETWORK_TIMEOUT
                ),
                errorResponse = "NXPNetworkManager catch Network time out exception, Please check your network environment. : $e"
            )
        }

        is UnknownHostException -> {
            ToyLog.d(message = "Catch Network unavailable exception, Please check your network environment. ${e.message}")
            NXPError(
                errorCode = NXPErrorCode.NETWORK_UNAVAILABLE.code,
                errorText = NXPNetworkUtil.convertLocalizedErrorText(
                    locale,
                    NXPErrorCode.NETWORK_UNAVAILABLE
                ),
                errorResponse = "NXPNetworkManager catch unknown host exception, Please check your network environment. : ${e.message}"
            )
        }

        is ConnectException -> {
            ToyLog.d(message = "Catch Connect exception, Please check Toy Server environment. ${e.message}")
            NXPError(
                errorCode = NXPErrorCode.NETWORK_CONNECTION_LOST.code,
                errorText = NXPNetworkUtil.convertLocalizedErrorText(
                    locale,
                    NXPErrorCode.NETWORK_CONNECTION_LOST
                ),
                errorResponse = "NXPNetworkManager catch Connection exception, Please check Toy Server environment.: $e"
            )
        }

        else -> {
            ToyLog.d(
                DefaultCategory.COMMON,
                "Fail to convert error response. UnknownError. request:${requestUrl}, okHttpError:$e"
            )
            NXPError(
                errorCode = NXPErrorCode.UNKNOWN_ERROR.code,
                errorText = NXPNetworkUtil.convertLocalizedErrorText(
                    locale,
                    NXPErrorCode.UNKNOWN_ERROR
                ),
                errorResponse = "NXPNetworkManager catch exception, Please check environment.: $e",
                stackTrace = e.stackTraceToString()
            )
        }
    }

    // Runs for every branch after that branch's debug message, and a null errorText is logged as
    // an empty string.
    ToyLog.e(
        DefaultCategory.COMMON,
        "[${requestUrl}] Failed.",
        error.errorCode,
        error.errorText ?: ""
    )
    return error
}

/**
 * Used when a response body cannot be converted to the expected class, and the English message
 * doubles as errorText, so this text is not localized.
 */
internal fun createParseError(responseType: Class<out NXPResponse>): NXPError {
    val errorResponse = "Fail to convert response. Can not convert response to '${responseType.simpleName}' class"

    ToyLog.e(DefaultCategory.COMMON, errorResponse)

    return NXPError(
        errorCode = NXPErrorCode.PARSE_ERR1.code,
        errorText = errorResponse)
}

/**
 * Ranges are tested in ascending order, so each branch covers one block of a hundred codes. For
 * example, 404 fails the first two checks and lands in the under-500 branch.
 */
internal fun getErrorCodeByHttpStatus(statusCode: Int, responseType: Class<out NXPResponse>): NXPError {
    return when {
        // Any status below 300 gets the SUCCESS code with a redirection note, including 2xx and
        // negative values.
        statusCode < 300 -> {
            NXPError(
                errorCode = NXPErrorCode.SUCCESS.code,
                errorText = "Need to redirection.",
                errorResponse = "Request success but need to redirection. Please check network manager",
            )
        }
        // A 3xx status maps to NEED_ADDITIONAL_ACTION.
        statusCode < 400 -> {
            NXPError(
                errorCode = NXPErrorCode.NEED_ADDITIONAL_ACTION.code,
                errorText = "Need to additional action.",
                errorResponse = "Request success but need to additional action. Please check network manager",
            )
        }
        // A 4xx status gets UNKNOWN_ERROR, the same code given to an unclassified connection
        // failure.
        statusCode < 500 -> {
            NXPError(
                errorCode = NXPErrorCode.UNKNOWN_ERROR.code,
                errorText = "Unknown request type.",
                errorResponse = "NXPNetworkManager can not make error result, due to unknown request type."
            )
        }
        // A 5xx status such as 503 maps to TOYSERVER_INTERNAL_SERVER_ERROR.
        statusCode < 600 -> {
            NXPError(
                errorCode = NXPErrorCode.TOYSERVER_INTERNAL_SERVER_ERROR.code,
                errorText = "Internal server error.",
                errorResponse = "Request success but toy internal server error. Please Check Toy server environment."
            )
        }
        else -> {
            // A status of 600 or above maps to INVALID_ARGS, and its errorText names the expected
            // response class.
            NXPError(
                errorCode = NXPErrorCode.INVALID_ARGS.code,
                errorText = "${responseType.simpleName} Unknown error",
                errorResponse = "Please Check toy's network manager"
            )
        }
    }
}
