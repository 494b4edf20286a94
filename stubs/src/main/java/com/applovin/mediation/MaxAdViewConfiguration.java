package com.applovin.mediation;

/** Stand-in for the MAX ad view configuration: the adaptive type and width of a banner, which the stand-in's view does not read. */
public class MaxAdViewConfiguration {
    public enum AdaptiveType { NONE, ANCHORED }

    private MaxAdViewConfiguration() {}

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        public Builder setAdaptiveType(AdaptiveType type) { return this; }
        public Builder setAdaptiveWidth(int width) { return this; }
        public MaxAdViewConfiguration build() { return new MaxAdViewConfiguration(); }
    }
}
