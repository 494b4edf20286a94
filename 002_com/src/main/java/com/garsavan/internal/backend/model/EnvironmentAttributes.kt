package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

/**
 * The device, app and session an event was logged in. The events writer flattens these keys into
 * each event and leaves `gaid` out of ad and SDK-lifecycle events.
 */
@Serializable
data class EnvironmentAttributes(
    val sessionId: String,
    val sessionStartTime: Long,
    val appVersion: String,
    val sdkVersion: String,
    val unitySdkVersion: String?,
    val platform: String,
    val osVersion: String,
    val deviceModel: String,
    val deviceManufacturer: String,
    val locale: String,
    val timezone: String,
    val countryCode: String?,
    val store: AppStoreType,
    val gaid: String?,
)
