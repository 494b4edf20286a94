package com.unity3d.mediation;

/** Stand-in for a LevelPlay ad error. */
public class LevelPlayAdError {
    public static final int NO_FILL = 509;

    private final int errorCode;
    private final String errorMessage;

    public LevelPlayAdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() { return errorCode; }
    public String getErrorMessage() { return errorMessage; }
}
