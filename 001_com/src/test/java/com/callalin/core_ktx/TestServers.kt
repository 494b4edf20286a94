package com.callalin.core_ktx

import com.callalin.core_ktx.core.networking.NXPNetworkManager
import mockwebserver3.MockWebServer
import okhttp3.OkHttpClient

/** Sends every request of NXPNetworkManager to this host and port instead, keeping its path and query. */
internal fun redirectSender(hostName: String, port: Int) {
    NXPNetworkManager.client = OkHttpClient.Builder().addInterceptor { chain ->
        val url = chain.request().url.newBuilder().scheme("http").host(hostName).port(port).build()
        chain.proceed(chain.request().newBuilder().url(url).build())
    }.build()
}

internal fun MockWebServer.redirectSender() = redirectSender(hostName, port)
