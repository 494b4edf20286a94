package com.unity3d.mediation.rewarded;

/** Stand-in for the reward of a LevelPlay rewarded ad. */
public class LevelPlayReward {
}
