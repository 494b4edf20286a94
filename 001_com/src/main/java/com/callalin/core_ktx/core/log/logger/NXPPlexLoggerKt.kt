/*
 * Repeats an action at a fixed period inside the receiver scope until the returned job is
 * cancelled, with each run serialized under a shared lock.
 */
package com.callalin.core_ktx.core.log.logger

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

internal fun CoroutineScope.scheduleCoroutineAtFixedRate(period: Long, action: RunnableCoroutine): Job =
    launch {
        while (isActive) {
            // Each run is a child launch, so the next tick comes one period after the launch, not
            // after the action ends; runs that overlap wait on the lock.
            launch {
                try {
                    mutex.withLock {
                        action.run()
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the scope stops the child instead of being
                    // swallowed below.
                    throw e
                } catch (e: Throwable) {
                    // Errors from the action are ignored; cancellation is still propagated.
                }
            }
            delay(period)
        }
    }
