package com.callalin.core.requestpostman.constants;

/**
 * The result codes the platform's screens report to their listeners. As with NXPErrorCode, codes
 * below 100 are the client's; larger ones come from the servers.
 */
public enum NXToyErrorCode {
    SUCCESS(0),
    NETWORK_UNAVAILABLE(10),
    USER_CANCEL(20),
    SHARE_NOT_INSTALLED(30),
    SETTLEMENT_FUND_USER_CANCELED(40),
    SETTLEMENT_FUND_DISAGREE(41),
    COMMUNITY_NOT_AVAILABLE(50),
    COMMUNITY_RESTRICT_COUNTRY(51),
    COMMUNITY_INVALID_PARAMETER(52),
    TOYSERVER_AUTH_NOT_VALID(401);

    private final int code;

    NXToyErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
