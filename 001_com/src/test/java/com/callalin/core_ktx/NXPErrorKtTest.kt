/*
 * Checks the error-building helpers of the networking package: how an IOException cause picks a
 * connection error code, how an HTTP status is sorted by its hundreds into a code, and what text a
 * parse error carries. Each case table maps an input to its expected NXPErrorCode. The table is
 * walked with forEach, so one test covers several inputs and stops at the first mismatch.
 */
package com.callalin.core_ktx

import com.callalin.core_ktx.core.NXPErrorCode
import com.callalin.core_ktx.core.networking.createConnectionError
import com.callalin.core_ktx.core.networking.createParseError
import com.callalin.core_ktx.core.networking.getErrorCodeByHttpStatus
import com.callalin.core_ktx.core.networking.rpcs.inface.gtable.response.NXPGtableResponse
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class NXPErrorKtTest {
    @Test
    fun connectionErrorsAreClassifiedByTheirCause() {
        // Keys are separate cause instances, so no entries collapse. SSLException is the one cause
        // here expected to fall back to UNKNOWN_ERROR rather than to a network-specific code.
        mapOf<IOException, NXPErrorCode>(
            SocketTimeoutException("slow") to NXPErrorCode.NETWORK_TIMEOUT,
            UnknownHostException("nowhere") to NXPErrorCode.NETWORK_UNAVAILABLE,
            ConnectException("refused") to NXPErrorCode.NETWORK_CONNECTION_LOST,
            SSLException("handshake") to NXPErrorCode.UNKNOWN_ERROR
        ).forEach { (cause, code) ->
            val error = createConnectionError("http://host/path", cause)
            assertEquals(code.code, error.errorCode)
            assertNotNull(error.errorText)
            // For a connection error, errorResponse and errorDetail are expected to hold the same
            // value.
            assertEquals(error.errorResponse, error.errorDetail)
        }
        // Only the cause that maps to UNKNOWN_ERROR is expected to carry a stack trace; a
        // ConnectException leaves errorStackTrace null.
        assertNotNull(createConnectionError("http://host/path", SSLException("x")).errorStackTrace)
        assertNull(createConnectionError("http://host/path", ConnectException("x")).errorStackTrace)
    }

    @Test
    fun httpStatusesMapByTheirHundreds() {
        // One status per hundred: 204 goes with 2xx, 302 with 3xx, 404 with 4xx and 503 with 5xx.
        // 600 lies outside 200..599 and is expected to give INVALID_ARGS.
        mapOf(
            204 to NXPErrorCode.SUCCESS,
            302 to NXPErrorCode.NEED_ADDITIONAL_ACTION,
            404 to NXPErrorCode.UNKNOWN_ERROR,
            503 to NXPErrorCode.TOYSERVER_INTERNAL_SERVER_ERROR,
            600 to NXPErrorCode.INVALID_ARGS
        ).forEach { (status, code) ->
            assertEquals(code.code, getErrorCodeByHttpStatus(status, NXPGtableResponse::class.java).errorCode)
        }
        // The fallback text begins with the simple name of the class passed in, so status 600 with
        // NXPGtableResponse gives "NXPGtableResponse Unknown error".
        assertEquals("NXPGtableResponse Unknown error", getErrorCodeByHttpStatus(600, NXPGtableResponse::class.java).errorText)
    }

    @Test
    fun aParseErrorNamesTheExpectedClass() {
        val error = createParseError(NXPGtableResponse::class.java)
        assertEquals(NXPErrorCode.PARSE_ERR1.code, error.errorCode)
        // The parse error text quotes the simple class name of the expected response type.
        assertEquals("Fail to convert response. Can not convert response to 'NXPGtableResponse' class", error.errorText)
    }
}
