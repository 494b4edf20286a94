/*
 * Sends each log call to every registered logger, adding the caller's class, method and line read
 * from the thread's stack. Loggers sit in a concurrent map keyed by class, so each logger type
 * appears at most once. The server logger is registered on first use of the object and nothing
 * here removes it; the casts in setSendToServer and getInstanceId depend on that. A logcat logger
 * is added only through setupLogcatLogger, and only when a package with a matching signing
 * certificate is installed.
 */
package com.callalin.core_ktx.core.log

import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import com.callalin.core_ktx.core.log.constant.NXPIntegrationTestCode
import com.callalin.core_ktx.core.log.constant.NXPLogLevel
import com.callalin.core_ktx.core.log.logger.NXPLogcatLogger
import com.callalin.core_ktx.core.log.logger.NXPLogger
import com.callalin.core_ktx.core.log.logger.NXPPlexLogger
import com.callalin.core_ktx.core.log.model.DefaultCategory
import com.callalin.core_ktx.core.log.model.NXPLogCategory
import com.callalin.core_ktx.core.log.model.NXPStackTraceInfo
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

object NXPLogManager {
    private val loggers = ConcurrentHashMap<Class<out NXPLogger>, NXPLogger>()

    init {
        loggers[NXPPlexLogger::class.java] = NXPPlexLogger
    }

    fun log(
        logLevel: NXPLogLevel,
        category: NXPLogCategory = DefaultCategory.NONE,
        integrationTestCode: NXPIntegrationTestCode,
        message: String,
        featureMap: Map<Any, Any> = emptyMap()
    ) {
        if(loggers.isEmpty()) return

        // The test code is passed on as its enum name. The stack frame is read once here, so every
        // logger gets the same caller info.
        integrationTestCode.name.let { testCode ->
            extractStackTrace().let { stackTraceInfo ->
                loggers.forEach { (_, logger) ->
                    logger.addLog(
                        logLevel = logLevel,
                        category = category,
                        integrationTestCode = testCode,
                        message = message,
                        featureMap = featureMap,
                        stackTraceInfo = stackTraceInfo
                    )
                }
            }
        }
    }

    fun setSendToServer(sendToServer: Boolean) {
        (loggers[NXPPlexLogger::class.java] as NXPPlexLogger)
            .setSendToServer(sendToServer)
    }

    fun setupLogcatLogger(packageManager: PackageManager) {
        when {
            // An existing logcat logger is kept, so repeated calls add nothing.
            loggers[NXPLogcatLogger::class.java] != null -> {
                // ignore
            }
            isToyControllerAppInstalled(packageManager) -> {
                loggers[NXPLogcatLogger::class.java] = NXPLogcatLogger()
            }
        }
    }

    fun getInstanceId(): String = (loggers[NXPPlexLogger::class.java] as NXPPlexLogger).getInstanceID()

    fun isToyControllerAppInstalled(packageManager: PackageManager): Boolean {
        // A missing package makes getPackageInfo throw, and the catch turns that into false.
        try {
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                packageManager.getPackageInfo("com.callalin.platform.mobile.toycontroller", PackageManager.GET_SIGNING_CERTIFICATES)
            else
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo("com.callalin.platform.mobile.toycontroller", PackageManager.GET_SIGNATURES)
            ).let { info ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    info.signingInfo?.apkContentsSigners
                else
                    @Suppress("DEPRECATION")
                    info.signatures
            }
                ?.takeUnless { it.isEmpty() }
                ?.let {
                    // digest() resets the digest, so each signer is hashed on its own. Flag 0 is
                    // Base64.DEFAULT, whose output ends in a newline, and the compared value
                    // includes it. Any one matching signer returns true.
                    MessageDigest.getInstance("SHA-1").let { messageDigest ->
                        it.forEach { signature ->
                            messageDigest.update(signature.toByteArray())
                            if (Base64.encodeToString(messageDigest.digest(), 0) == "8bv6YOGFv0JgnF+aEwTIpKoHA3w=\n") {
                                return true
                            }
                        }
                    }
                }
        } catch (e: Exception) {
            ToyLog.d(message = "ToyControllerApp was not installed.")
        }

        return false
    }

    /**
     * Pairs the arguments as key then value. An odd trailing key maps to "null value", so ("a", 1,
     * "b") gives {a=1, b="null value"}, and a repeated key keeps its last value.
     */
    private fun parseVarargs(vararg varargs: Any) = varargs.toMutableList().chunked(2).associate {
        it[0].toString() to (if (1 < it.size) it[1] else "null value")
    }

    private fun extractStackTrace() = Thread.currentThread().stackTrace.let { frames ->
        // The indexes below count ART's VMStack.getThreadStackTrace frame above
        // Thread.getStackTrace; a plain JVM has none, so a frame is put in its place.
        if (frames[0].className == Thread::class.java.name) arrayOf(frames[0]) + frames else frames
    }.let { stackTrace ->
        (if (stackTrace[5].className == ToyLog::class.java.name) stackTrace[6] else stackTrace[5]).run {
            NXPStackTraceInfo(
                className = className.substring(className.lastIndexOf(".") + 1),
                methodName = methodName,
                lineNumber = lineNumber.toString()
            )
        }
    }
}
