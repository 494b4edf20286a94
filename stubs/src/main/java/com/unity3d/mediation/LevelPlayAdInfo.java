package com.unity3d.mediation;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the LevelPlay ad info (an ad service, not rebuilt). The stand-in's ads follow their ad
 * unit id: the first number in it is the CPM in dollars (1 without one; at least the bid floor), so
 * revenue per impression is that CPM / 1000; an id containing "google" is served by "Google",
 * others by "LevelPlay"; each fill gets a new creative id; the country is the device's.
 */
public class LevelPlayAdInfo {
    private static final AtomicInteger creatives = new AtomicInteger();

    private final String adUnitId;
    private final double revenue;
    private final String adNetwork;
    private final String creativeId;
    private final String placementName;

    public LevelPlayAdInfo(String adUnitId, double revenue, String adNetwork, String creativeId, String placementName) {
        this.adUnitId = adUnitId;
        this.revenue = revenue;
        this.adNetwork = adNetwork;
        this.creativeId = creativeId;
        this.placementName = placementName;
    }

    /** A new fill for an ad unit, as the stand-in serves it. */
    public static LevelPlayAdInfo fill(String adUnitId, double bidFloor, String placementName) {
        Matcher number = Pattern.compile("\\d+(\\.\\d+)?").matcher(adUnitId);
        double cpm = Math.max(number.find() ? Double.parseDouble(number.group()) : 1.0, bidFloor);
        String network = adUnitId.contains("google") ? "Google" : "LevelPlay";
        return new LevelPlayAdInfo(adUnitId, cpm / 1000, network, "creative-" + creatives.incrementAndGet(), placementName);
    }

    /** The same fill as shown at a placement. */
    public LevelPlayAdInfo atPlacement(String placementName) {
        return new LevelPlayAdInfo(adUnitId, revenue, adNetwork, creativeId, placementName);
    }

    public String getAdUnitId() { return adUnitId; }
    public Double getRevenue() { return revenue; }
    public String getPrecision() { return "BID"; }
    public String getAdNetwork() { return adNetwork; }
    public String getCreativeId() { return creativeId; }
    public String getPlacementName() { return placementName; }
    public String getCountryCode() { return Locale.getDefault().getCountry(); }
}
