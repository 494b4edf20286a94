package com.applovin.mediation;

/** Stand-in for the reward of a MAX rewarded ad. */
public class MaxReward {
}
