package com.garsavan.internal

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Watches the app's process lifecycle and runs its pause listeners, in [scope], when the app goes to the background. */
internal class ApplicationLifecycleObserver(
    private val scope: CoroutineScope,
    lifecycle: Lifecycle,
) : LifecycleEventObserver {
    private val onPauseListeners = CopyOnWriteArrayList<() -> Unit>()

    init {
        // A lifecycle takes observers on the main thread only.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            lifecycle.addObserver(this)
        } else {
            Handler(Looper.getMainLooper()).post { lifecycle.addObserver(this) }
        }
    }

    fun addOnPauseListener(listener: () -> Unit) {
        onPauseListeners += listener
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_PAUSE) {
            scope.launch { onPauseListeners.forEach { it() } }
        }
    }
}
