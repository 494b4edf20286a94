/*
 * Whether the SDK runs in offline mode, in which logs are kept on the device and their size is
 * accounted. It is off until turned on.
 */
package com.callalin.datasdk.feature.offline;

public final class NPAOfflineInfo {
    private static final NPAOfflineInfo instance = new NPAOfflineInfo();

    private volatile boolean offlineModeOn;

    private NPAOfflineInfo() {
    }

    public static NPAOfflineInfo getInstance() {
        return instance;
    }

    public boolean isOfflineModeOn() {
        return offlineModeOn;
    }

    public void setOfflineModeOn(boolean offlineModeOn) {
        this.offlineModeOn = offlineModeOn;
    }
}
