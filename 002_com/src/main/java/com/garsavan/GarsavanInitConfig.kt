package com.garsavan

import java.util.UUID

/**
 * What the host app gives the SDK at start: its key and app id, its own user id if it has one, and
 * free parameters (one of them, `customDomain`, points the SDK at another backend host).
 */
data class GarsavanInitConfig(
    val apiKey: String,
    val appId: String,
    val userId: String?,
    val parameters: Map<String, String>?,
) {
    /**
     * The id the SDK sends for this user: the host's user id, or, without one, an id made for this
     * config. It is left out of equals, so two configs with the same values stay equal.
     */
    val internalUserId: String = userId?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
}
