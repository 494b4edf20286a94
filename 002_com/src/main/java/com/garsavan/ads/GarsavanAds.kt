package com.garsavan.ads

import com.garsavan.ads.internal.PrivacySettings
import com.garsavan.internal.di.DependencyContainer

/** The ads settings the host may set before or after the SDK starts. */
object GarsavanAds {
    val privacySettings: PrivacySettings get() = DependencyContainer.privacySettings
}
