package com.garsavan.internal.debug

/** Picks a stable share of users by their id: the same user is always in or always out. */
internal object UserSampler {
    fun isSampled(userId: String, percent: Int): Boolean = Math.floorMod(userId.hashCode(), 100) < percent
}
