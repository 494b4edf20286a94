/*
 * Holds one ad format's serializable settings, a flag, a first-show delay and a list of limits,
 * and each one falls back to its default when absent.
 */
package com.garsavan.ads.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
data class AdFormatConfig(
    val enabled: Boolean = true,
    val firstShowDelay: Int = 0,
    val limits: List<AdLimit> = emptyList()
) {
    /**
     * trimMargin cuts each line up to its pipe, so the block keeps the fixed indentation it needs
     * when nested.
     */
    override fun toString(): String = """
        |      {
        |        enabled: $enabled,
        |        firstShowDelay: $firstShowDelay,
        |        limits: [${limits.joinToString(", ") { it.toString() }}]
        |      }
        """.trimMargin()
}
