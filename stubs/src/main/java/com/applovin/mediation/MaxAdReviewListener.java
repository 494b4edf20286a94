package com.applovin.mediation;

/** Stand-in for the MAX ad review listener (the creative id of a shown ad). */
public interface MaxAdReviewListener {
    void onCreativeIdGenerated(String creativeId, MaxAd ad);
}
