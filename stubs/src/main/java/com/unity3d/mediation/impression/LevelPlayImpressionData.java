package com.unity3d.mediation.impression;

import com.unity3d.mediation.LevelPlayAdInfo;

/** Stand-in for the LevelPlay impression data: the impression of a stand-in ad, with its revenue. */
public class LevelPlayImpressionData {
    private final LevelPlayAdInfo info;

    public LevelPlayImpressionData(LevelPlayAdInfo info) { this.info = info; }

    public String getMediationAdUnitId() { return info.getAdUnitId(); }
    public Double getRevenue() { return info.getRevenue(); }
    public String getAdNetwork() { return info.getAdNetwork(); }
    public String getCreativeId() { return info.getCreativeId(); }
    public String getPlacement() { return info.getPlacementName(); }
    public String getPrecision() { return info.getPrecision(); }
}
