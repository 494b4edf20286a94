package com.garsavan.internal.backend.model

/** The store the app was installed from, told by its installer package. */
enum class AppStoreType { GOOGLE_PLAY, AMAZON, UNKNOWN }
