package com.applovin.mediation;

/** Stand-in for the network behind a MAX waterfall entry and its adapter. */
public class MaxMediatedNetworkInfo {
    public enum InitializationStatus {
        INITIALIZED_SUCCESS(2);

        private final int code;

        InitializationStatus(int code) { this.code = code; }
        public int getCode() { return code; }
    }

    private final String name;

    public MaxMediatedNetworkInfo(String name) { this.name = name; }

    public String getName() { return name; }
    /**
     * The adapter name, versions and status below are invented here, not read from the mediated
     * network.
     */
    public String getAdapterClassName() { return "standin." + name.replace(" ", "") + "Adapter"; }
    public String getAdapterVersion() { return "1.0.0"; }
    public String getSdkVersion() { return "1.0.0"; }
    public InitializationStatus getInitializationStatus() { return InitializationStatus.INITIALIZED_SUCCESS; }
}
