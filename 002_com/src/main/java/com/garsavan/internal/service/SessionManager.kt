package com.garsavan.internal.service

import com.garsavan.internal.storage.LocalStorage
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The current session: its id and start time, kept in storage so that a session goes on across
 * process restarts until the next session start begins a new one.
 */
internal class SessionManager(
    private val storage: LocalStorage,
    private val timeProvider: TimeProvider,
) {
    data class Session(val id: String, val startTime: Long)

    private val mutex = Mutex()
    private var session: Session? = null

    suspend fun currentSession(): Session = mutex.withLock {
        session ?: storedSession()?.also { session = it } ?: startSession()
    }

    suspend fun refreshSession(): Session = mutex.withLock { startSession() }

    private suspend fun storedSession(): Session? {
        val parts = storage.get(KEY, "").split(SEPARATOR)
        val start = parts.getOrNull(1)?.toLongOrNull() ?: return null
        return Session(parts[0], start)
    }

    private suspend fun startSession(): Session =
        Session(UUID.randomUUID().toString(), timeProvider.currentTimeMillis()).also {
            storage.put(KEY, "${it.id}$SEPARATOR${it.startTime}")
            session = it
        }

    private companion object {
        const val KEY = "session"
        const val SEPARATOR = "|"
    }
}
