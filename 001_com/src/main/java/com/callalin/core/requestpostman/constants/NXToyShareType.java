package com.callalin.core.requestpostman.constants;

/**
 * The share targets: a type number (the share dialog shows them in its order and reports it as
 * shareAppNo) and, for the targets reached through their own app, that app's package. ALL stands
 * for no target, as when the share dialog is closed.
 */
public enum NXToyShareType {
    ALL(0, ""),
    LINE(1, "jp.naver.line.android"),
    BAND(2, "com.nhn.android.band"),
    TWITTER(3, "com.twitter.android"),
    FACEBOOK(4, "com.facebook.katana"),
    SMS(5, ""),
    EMAIL(6, "");

    private final int type;
    private final String packageName;

    NXToyShareType(int type, String packageName) {
        this.type = type;
        this.packageName = packageName;
    }

    public int getType() {
        return type;
    }

    public String getPackageName() {
        return packageName;
    }
}
