package com.applovin.mediation;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a MAX ad (an ad service, not rebuilt). The stand-in's ads follow their ad unit id:
 * the first number in it is the CPM in dollars (1 without one), so revenue per impression is that
 * number / 1000; an id containing "google" is served by "Google", others by "AppLovin"; each
 * fill gets a new creative id.
 */
public class MaxAd {
    private static final AtomicInteger creatives = new AtomicInteger();

    private final String adUnitId;
    private final MaxAdFormat format;
    private final String networkName;
    private final double revenue;
    private final String creativeId;
    private final String placement;

    private MaxAd(String adUnitId, MaxAdFormat format, String networkName, double revenue, String creativeId, String placement) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.networkName = networkName;
        this.revenue = revenue;
        this.creativeId = creativeId;
        this.placement = placement;
    }

    /** A new fill for an ad unit, as the stand-in serves it. */
    public static MaxAd fill(String adUnitId, MaxAdFormat format) {
        Matcher number = Pattern.compile("\\d+(\\.\\d+)?").matcher(adUnitId);
        double cpm = number.find() ? Double.parseDouble(number.group()) : 1.0;
        String network = adUnitId.contains("google") ? "Google" : "AppLovin";
        return new MaxAd(adUnitId, format, network, cpm / 1000, "creative-" + creatives.incrementAndGet(), null);
    }

    /** The same fill as shown at a placement. */
    public MaxAd atPlacement(String placement) {
        return new MaxAd(adUnitId, format, networkName, revenue, creativeId, placement);
    }

    public String getAdUnitId() { return adUnitId; }
    public MaxAdFormat getFormat() { return format; }
    public double getRevenue() { return revenue; }
    public String getRevenuePrecision() { return "exact"; }
    public String getNetworkName() { return networkName; }
    public String getNetworkPlacement() { return adUnitId + "-" + networkName.toLowerCase().replace(' ', '-'); }
    public String getPlacement() { return placement; }
    public String getCreativeId() { return creativeId; }
    public long getRequestLatencyMillis() { return 120; }

    public MaxAdWaterfallInfo getWaterfall() {
        MaxMediatedNetworkInfo network = new MaxMediatedNetworkInfo(networkName);
        return new MaxAdWaterfallInfo("default", "control", 120,
            Collections.singletonList(new MaxNetworkResponseInfo(MaxNetworkResponseInfo.AdLoadState.AD_LOADED, network, true, 120, null)));
    }
}
