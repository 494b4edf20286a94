package com.applovin.mediation;

/** Stand-in for one network's answer in a MAX waterfall. */
public class MaxNetworkResponseInfo {
    public enum AdLoadState { AD_LOAD_NOT_ATTEMPTED, AD_LOADED, FAILED_TO_LOAD }

    private final AdLoadState adLoadState;
    private final MaxMediatedNetworkInfo mediatedNetwork;
    private final boolean bidding;
    private final long latencyMillis;
    private final MaxError error;

    /**
     * Built directly here; the SDK gives these only inside a waterfall, each also carrying the
     * network's credentials.
     */
    public MaxNetworkResponseInfo(AdLoadState adLoadState, MaxMediatedNetworkInfo mediatedNetwork, boolean bidding, long latencyMillis, MaxError error) {
        this.adLoadState = adLoadState;
        this.mediatedNetwork = mediatedNetwork;
        this.bidding = bidding;
        this.latencyMillis = latencyMillis;
        this.error = error;
    }

    public AdLoadState getAdLoadState() { return adLoadState; }
    public MaxMediatedNetworkInfo getMediatedNetwork() { return mediatedNetwork; }
    public boolean isBidding() { return bidding; }
    public long getLatencyMillis() { return latencyMillis; }
    public MaxError getError() { return error; }
}
