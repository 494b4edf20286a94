package com.garsavan.ads.mediation

import com.applovin.sdk.AppLovinSdkConfiguration

/**
 * Defines the configuration parameters for Garsavan CMP consent flow.
 *
 * @property enabled Enables or disables the built-in Garsavan CMP.
 * @property showTermsAndPrivacyPolicyAlertInGdpr Whether to show the Terms & Privacy Policy alert during GDPR flow. Default: `false`.
 * @property privacyPolicyUri the Garsavan Privacy Policy URI
 * @property termsOfServiceUri the Garsavan Terms of Service URI
 * @property debugUserGeography The user geography to use for debugging the consent flow.
 */
data class GarsavanCmpFlowSettings(
    val enabled: Boolean = false,
    val showTermsAndPrivacyPolicyAlertInGdpr: Boolean = false,
    val privacyPolicyUri: String? = null,
    val termsOfServiceUri: String? = null,
    val debugUserGeography: AppLovinSdkConfiguration.ConsentFlowUserGeography? = null
)
