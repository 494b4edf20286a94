/*
 * What a platform screen is made from. The community's: the title shown over it, the parameters of
 * its page (boardId or threadId; none for its home), the community (0: the service's own) and the
 * service's code.
 */
package com.callalin.platform.ui.plate.model

sealed class NUIRecipe {
    data class Community(val title: String, val params: Map<String, String>, val communityId: Long, val code: String) : NUIRecipe()
}
