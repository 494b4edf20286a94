package com.garsavan.internal.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** The dispatchers the SDK runs its work on. */
internal class DispatcherProvider {
    val io: CoroutineDispatcher get() = Dispatchers.IO
}
