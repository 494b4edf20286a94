/*
 * Builds a community recipe from a metadata map by turning link_type and link_id into navigation
 * params and reading a numeric community id.
 */
package com.callalin.platform.ui.plate.model

import kotlin.text.toLongOrNull

internal object CommunityFactory {
    fun create(title: String, meta: Map<String, Any?>, code: String): NUIRecipe.Community {
        val linkId = meta["link_id"]?.toString().orEmpty()
        // HOME, a missing type and any unknown type all give empty params. If link_id is absent,
        // the id is an empty string.
        val params = when (meta["link_type"]) {
            "HOME" -> emptyMap()
            "BOARD_ID" -> mapOf("boardId" to linkId)
            "THREAD_ID" -> mapOf("threadId" to linkId)
            else -> emptyMap()
        }
        val communityId = parseCommunityId(meta)
        return NUIRecipe.Community(title, params, communityId, code)
    }

    /**
     * For example, 12 gives 12, "34" gives 34, and "abc" or a missing key gives 0.
     */
    private fun parseCommunityId(meta: Map<String, Any?>): Long {
        return when (val id = meta["community_id"]) {
            is Number -> id.toLong()
            else -> id?.toString()?.toLongOrNull() ?: 0L
        }
    }
}
