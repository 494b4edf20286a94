package com.garsavan.internal.initialization

/**
 * The backend the SDK talks to when no custom domain is set, and its debug-log dataset. Neither
 * the production host nor the debug-log ingest token is part of this source: the host below only
 * stands for it (runs point the SDK at a backend with the `customDomain` parameter), and
 * [axiomToken] is empty, so the debug-log client sends its entries without one.
 */
internal enum class ProdOrDevEnvironment(private val endpoint: String, val axiomDataset: String) {
    PROD("https://api.garsavan.example", "garsavan-sdk");

    val axiomToken: String get() = ""

    fun provide(appId: String): String = endpoint

    companion object {
        fun resolve(appId: String): ProdOrDevEnvironment = PROD
    }
}
