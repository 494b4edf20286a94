package com.garsavan.internal.service

import android.content.Context
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Reads the device's advertising id; a blocking call, so it is never made on the main thread. */
internal fun interface GaidProvider {
    fun fetch(): String?
}

/**
 * Reads the advertising id through Google Play services' AdvertisingIdClient when the app has it;
 * without it, or when the user limits ad tracking, there is none.
 */
internal class DefaultGaidProvider(private val context: Context) : GaidProvider {
    override fun fetch(): String? = try {
        val info = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
            .getMethod("getAdvertisingIdInfo", Context::class.java)
            .invoke(null, context)
        val limited = info.javaClass.getMethod("isLimitAdTrackingEnabled").invoke(info) as Boolean
        if (limited) null else info.javaClass.getMethod("getId").invoke(info) as String?
    } catch (e: ClassNotFoundException) {
        null
    } catch (e: Exception) {
        GarsavanLogger.warn("GaidProvider", "Advertising id unavailable: ${e.message}")
        null
    }
}

/** Reads the advertising id once in the background and hands out that value afterwards. */
internal class CachedGaidProvider(provider: GaidProvider, scope: CoroutineScope) {
    @Volatile
    var gaid: String? = null
        private set

    init {
        scope.launch { gaid = provider.fetch() }
    }
}
