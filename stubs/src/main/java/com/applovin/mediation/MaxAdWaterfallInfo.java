package com.applovin.mediation;

import java.util.List;

/** Stand-in for the waterfall a MAX ad was served from. */
public class MaxAdWaterfallInfo {
    private final String name;
    private final String testName;
    private final long latencyMillis;
    private final List<MaxNetworkResponseInfo> networkResponses;

    /**
     * Built directly here; SDK callers get a waterfall only from a loaded ad's getWaterfall().
     */
    public MaxAdWaterfallInfo(String name, String testName, long latencyMillis, List<MaxNetworkResponseInfo> networkResponses) {
        this.name = name;
        this.testName = testName;
        this.latencyMillis = latencyMillis;
        this.networkResponses = networkResponses;
    }

    public String getName() { return name; }
    public String getTestName() { return testName; }
    public long getLatencyMillis() { return latencyMillis; }
    public List<MaxNetworkResponseInfo> getNetworkResponses() { return networkResponses; }
}
