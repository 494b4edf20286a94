package com.garsavan.internal.initialization

/** The user's group for this session, and whether it was read from the cache and when that was saved. */
internal sealed class InitResponse {
    abstract val isFromCache: Boolean
    abstract val cacheTimestamp: Long?

    data class Holdout(override val isFromCache: Boolean, override val cacheTimestamp: Long?) : InitResponse()

    data class Trial(override val isFromCache: Boolean, override val cacheTimestamp: Long?) : InitResponse()
}
