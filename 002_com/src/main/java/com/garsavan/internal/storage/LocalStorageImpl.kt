package com.garsavan.internal.storage

import android.content.Context
import com.garsavan.internal.coroutines.DispatcherProvider
import kotlinx.coroutines.withContext

/** Storage on the device, in the SDK's own shared preferences; reads and writes run off the main thread. */
internal class LocalStorageImpl(context: Context) : LocalStorage {
    private val preferences = context.applicationContext.getSharedPreferences("garsavan_sdk", Context.MODE_PRIVATE)

    override suspend fun get(key: String, default: String): String = withContext(DispatcherProvider().io) {
        preferences.getString(key, default) ?: default
    }

    override suspend fun put(key: String, value: String) {
        withContext(DispatcherProvider().io) { preferences.edit().putString(key, value).commit() }
    }
}
