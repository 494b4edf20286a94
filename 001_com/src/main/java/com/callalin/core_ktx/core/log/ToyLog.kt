/*
 * Gives callers short, level-named entry points that all end in NXPLogManager.log. Each one fixes
 * the log level and, except for it, uses the test code NotDefine. Feature maps keyed by
 * NXPLogFeatureKey are flattened to their string keys before sending, while the error overloads
 * build the map from an error code and text instead. Because every call adds its own stack frame,
 * NXPLogManager checks for this object's frames so that the reported location is the code that
 * called it.
 */
package com.callalin.core_ktx.core.log

import android.content.pm.PackageManager
import com.callalin.core_ktx.core.log.constant.NXPIntegrationTestCode
import com.callalin.core_ktx.core.log.constant.NXPLogFeature
import com.callalin.core_ktx.core.log.constant.NXPLogFeatureKey
import com.callalin.core_ktx.core.log.constant.NXPLogLevel
import com.callalin.core_ktx.core.log.model.DefaultCategory
import com.callalin.core_ktx.core.log.model.NXPLogCategory

object ToyLog {
    private fun convertFeature(
        originalFeatures: Map<out NXPLogFeatureKey, String>?
    ): Map<Any, Any> {
        // Each entry's key is replaced by its key property. A null map, or a RuntimeException
        // while mapping, yields an empty map. If two feature keys share one key string, only the
        // later value is kept.
        return try {
            originalFeatures?.map { mapper ->
                Pair(mapper.key.key, mapper.value)
            }?.toMap() ?: emptyMap()
        } catch (ex: RuntimeException) {
            mapOf()
        }
    }

    /**
     * dd and v send only a message, under the default category and with no features.
     */
    fun dd(message: String) = NXPLogManager.log(
        logLevel = NXPLogLevel.DEVELOP,
        integrationTestCode = NXPIntegrationTestCode.NotDefine,
        message = message
    )

    fun v(message: String) = NXPLogManager.log(
        logLevel = NXPLogLevel.VERBOSE,
        integrationTestCode = NXPIntegrationTestCode.NotDefine,
        message = message
    )

    fun d(
        category: NXPLogCategory = DefaultCategory.NONE,
        message: String,
        features: Map<out NXPLogFeatureKey, String>? = null
    ) = NXPLogManager.log(
        logLevel = NXPLogLevel.DEBUG,
        category = category,
        integrationTestCode = NXPIntegrationTestCode.NotDefine,
        message = message,
        featureMap = convertFeature(features)
    )

    fun e(
        category: NXPLogCategory,
        message: String,
        features: Map<out NXPLogFeatureKey, String>? = null
    ) = NXPLogManager.log(
        logLevel = NXPLogLevel.ERROR,
        category = category,
        integrationTestCode = NXPIntegrationTestCode.NotDefine,
        message = message,
        featureMap = convertFeature(features)
    )

    /**
     * The error code is sent as text next to the error text, so 404 becomes "404".
     */
    fun e(category: NXPLogCategory, message: String, errorCode: Int, errorText: String) = NXPLogManager.log(
        logLevel = NXPLogLevel.ERROR,
        category = category,
        integrationTestCode = NXPIntegrationTestCode.NotDefine,
        message = message,
        featureMap = mapOf(NXPLogFeature.ErrorCode.key to errorCode.toString(),
            NXPLogFeature.ErrorText.key to errorText)
    )

    fun i(
        category: NXPLogCategory,
        message: String,
        features: Map<out NXPLogFeatureKey, String>? = null
    ) = NXPLogManager.log(
        logLevel = NXPLogLevel.INFO,
        category = category,
        integrationTestCode = NXPIntegrationTestCode.NotDefine,
        message = message,
        featureMap = convertFeature(features)
    )

    /**
     * Builds the same map as the error overload above, but logs at INFO level.
     */
    fun i(category: NXPLogCategory, message: String, errorCode: Int, errorText: String) =
        NXPLogManager.log(
            logLevel = NXPLogLevel.INFO,
            category = category,
            integrationTestCode = NXPIntegrationTestCode.NotDefine,
            message = message,
            featureMap = mapOf(
                NXPLogFeature.ErrorCode.key to errorCode.toString(),
                NXPLogFeature.ErrorText.key to errorText
            )
        )

    /**
     * Logs at DEBUG level but, unlike the other entry points, carries the given test code.
     */
    fun it(category: NXPLogCategory, integrationTestCode: NXPIntegrationTestCode, message: String) =
        NXPLogManager.log(
            logLevel = NXPLogLevel.DEBUG,
            category = category,
            integrationTestCode = integrationTestCode,
            message = message,
            featureMap = emptyMap()
        )

    /**
     * Forwards to the manager, and the server logger it reaches is always registered.
     */
    fun setSendToServer(sendToServer: Boolean) = NXPLogManager.setSendToServer(sendToServer)

    fun setupLogcatLogger(packageManager: PackageManager) = NXPLogManager.setupLogcatLogger(packageManager)

    fun getInstanceId(): String = NXPLogManager.getInstanceId()
}
