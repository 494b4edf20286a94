/*
 * Checks UserSampler at a share of 1 and of 0: a share of 1 picks between 50 and 150 of 10,000
 * ids, about one in a hundred, and the same ids on every call, while a share of 0 picks none.
 */
package com.garsavan.internal

import com.garsavan.internal.debug.UserSampler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteDebugLogTest {
    @Test
    fun samplingPicksAStableShareOfUsers() {
        val users = (1..10_000).map { "user-$it" }
        val sampled = users.count { UserSampler.isSampled(it, 1) }
        assertTrue("sampled $sampled of 10000", sampled in 50..150)
        assertEquals(users.filter { UserSampler.isSampled(it, 1) }, users.filter { UserSampler.isSampled(it, 1) })
        assertFalse(users.any { UserSampler.isSampled(it, 0) })
    }
}
