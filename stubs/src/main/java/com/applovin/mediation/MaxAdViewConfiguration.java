package com.applovin.mediation;

/** Stand-in for the MAX ad view configuration: the adaptive type and width of a banner. */
public class MaxAdViewConfiguration {
    public enum AdaptiveType { NONE, ANCHORED }

    private final AdaptiveType adaptiveType;
    private final int adaptiveWidth;

    private MaxAdViewConfiguration(Builder builder) {
        adaptiveType = builder.adaptiveType;
        adaptiveWidth = builder.adaptiveWidth;
    }

    public static Builder builder() { return new Builder(); }

    public AdaptiveType getAdaptiveType() { return adaptiveType; }
    public int getAdaptiveWidth() { return adaptiveWidth; }

    public static class Builder {
        private AdaptiveType adaptiveType = AdaptiveType.NONE;
        private int adaptiveWidth = -1;

        public Builder setAdaptiveType(AdaptiveType type) { adaptiveType = type; return this; }
        public Builder setAdaptiveWidth(int width) { adaptiveWidth = width; return this; }
        public MaxAdViewConfiguration build() { return new MaxAdViewConfiguration(this); }
    }
}
