package com.applovin.mediation;

/** Stand-in for the MAX listener told when an expired ad was reloaded. */
public interface MaxAdExpirationListener {
    void onExpiredAdReloaded(MaxAd expiredAd, MaxAd newAd);
}
