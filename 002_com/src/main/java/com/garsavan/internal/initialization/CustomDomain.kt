package com.garsavan.internal.initialization

/**
 * The backend host. The init config's parameter `customDomain` (a host, or a URL with its scheme)
 * points the SDK at another backend, such as a local one; without it the default endpoint is used.
 */
internal object CustomDomain {
    const val PARAMETER = "customDomain"

    fun resolveEndpoint(parameters: Map<String, String>?, defaultEndpoint: () -> String): String {
        val domain = parameters?.get(PARAMETER)?.trim()?.trimEnd('/')
        if (domain.isNullOrEmpty()) return defaultEndpoint()
        return if (domain.contains("://")) domain else "https://$domain"
    }
}
