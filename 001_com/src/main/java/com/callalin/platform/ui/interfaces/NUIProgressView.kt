package com.callalin.platform.ui.interfaces

/** A screen that owns a progress view of type T, which its parts show while they wait. */
interface NUIProgressView<T> {
    val progressView: T
}
