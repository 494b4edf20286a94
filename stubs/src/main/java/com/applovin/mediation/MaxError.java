package com.applovin.mediation;

/** Stand-in for a MAX error: its code, message and the request's latency. */
public class MaxError {
    public static final int NO_FILL = 204;

    private final int code;
    private final String message;

    public MaxError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() { return code; }
    public String getMessage() { return message; }
    public long getRequestLatencyMillis() { return 80; }
}
