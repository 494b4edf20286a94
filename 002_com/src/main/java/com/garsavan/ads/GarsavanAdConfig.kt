package com.garsavan.ads

/** Options of one load: a bid floor that overrides the default one. */
class GarsavanAdConfig private constructor(val overrideBidFloor: Double?) {
    class Builder {
        private var overrideBidFloor: Double? = null

        fun setOverrideBidFloor(bidFloor: Double) = apply { overrideBidFloor = bidFloor }

        fun build() = GarsavanAdConfig(overrideBidFloor)
    }
}
