/*
 * The SDK's own error codes. Codes below 100 are the client's; larger ones come from the servers.
 */
package com.callalin.core_ktx.core

enum class NXPErrorCode(val code: Int) {
    SUCCESS(0),
    UNKNOWN_ERROR(1),
    NEED_ADDITIONAL_ACTION(2),
    INVALID_ARGS(3),
    PARSE_ERR1(4),
    NETWORK_UNAVAILABLE(10),
    NETWORK_TIMEOUT(11),
    NETWORK_CONNECTION_LOST(12),
    TOYSERVER_INTERNAL_SERVER_ERROR(500),
}
