package com.garsavan.internal.storage

import java.util.concurrent.ConcurrentHashMap

/** Small string values the SDK keeps: the event queue, the config cache, the session. */
internal interface LocalStorage {
    suspend fun get(key: String, default: String): String

    suspend fun put(key: String, value: String)
}

/** Storage that lasts only as long as the process; used when the device storage cannot be opened. */
internal class InMemoryLocalStorage : LocalStorage {
    private val values = ConcurrentHashMap<String, String>()

    override suspend fun get(key: String, default: String): String = values[key] ?: default

    override suspend fun put(key: String, value: String) {
        values[key] = value
    }
}
