/*
 * Public fields that callers set and read directly; the three-argument constructor leaves
 * requestTag at 0, and the four-argument one chains to it before setting the tag, so both share
 * one place that sets the texts.
 */
package com.callalin.core.requestpostman.result;

/** A result handed to a screen's listener: its code (0 is success), texts and request tag. */
public class NXToyResult {
    public int errorCode;
    public String errorText;
    public String errorDetail;
    public int requestTag;

    public NXToyResult() {
    }

    public NXToyResult(int errorCode, String errorText, String errorDetail) {
        this.errorCode = errorCode;
        this.errorText = errorText;
        this.errorDetail = errorDetail;
    }

    public NXToyResult(int errorCode, String errorText, String errorDetail, int requestTag) {
        this(errorCode, errorText, errorDetail);
        this.requestTag = requestTag;
    }

    @Override
    public String toString() {
        // Unset texts print as "null", because string concatenation writes null references that
        // way.
        return "NXToyResult{errorCode=" + errorCode + ", errorText=" + errorText + ", errorDetail=" + errorDetail + ", requestTag=" + requestTag + "}";
    }
}
