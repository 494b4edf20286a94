/*
 * Gates all log output on a flag set by initLogcatLevel. That flag is true only when the
 * PACKAGE_NAME_TOY_CONTROLLER package is installed with a signer whose Base64-encoded SHA-1 digest
 * equals a fixed value. Until initLogcatLevel runs, debugFlag stays false and e, w, i, d and v
 * print nothing.
 */
package com.callalin.datasdk.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import android.util.Log
import java.security.MessageDigest

@Suppress("unused")
object NXDLogger {

    private const val PACKAGE_NAME_TOY_CONTROLLER = "com.callalin.platform.mobile.toycontroller"
    /**
     * Read by every log method and written only by initLogcatLevel.
     */
    private var debugFlag = false
    private const val NXLOG_TAG = "[NXLog]"

    /**
     * ToyController 애플리케이션이 설치되어 있을 때만 로그를 출력하도록 설정합니다.
     *
     */
    @JvmStatic
    fun initLogcatLevel(context : Context) {
        val packageManager = context.packageManager
        debugFlag = isToyControllerAppInstalled(packageManager)
        // Printed whatever the flag's value, so the outcome of the check is always visible.
        Log.d(NXLOG_TAG, "DebugFlag is set to $debugFlag")
    }

    /**
     * ToyController 애플리케이션의 설치 유무(서명 일치 여부 포함)를 반환합니다.
     *
     * @return ToyController 애플리케이션이 설치되었다면 true, 설치되지 않았다면 false를 반환합니다.
     */
    private fun isToyControllerAppInstalled(packageManager: PackageManager): Boolean {
        return try {
            // API 28 and later read signingInfo; older versions fall back to the deprecated
            // signatures field.
            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                @Suppress("DEPRECATION")
                val packageInfo = packageManager.getPackageInfo(
                    PACKAGE_NAME_TOY_CONTROLLER,
                    PackageManager.GET_SIGNING_CERTIFICATES
                )
                packageInfo.signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                val packageInfo = packageManager.getPackageInfo(
                    PACKAGE_NAME_TOY_CONTROLLER,
                    PackageManager.GET_SIGNATURES
                )
                packageInfo.signatures
            }?.takeIf { it.isNotEmpty() }

            // A match on any one signer is enough; a null or empty signer array yields false.
            signatures?.any { signature ->
                val md = MessageDigest.getInstance("SHA-1")
                md.update(signature.toByteArray())
                // Base64.DEFAULT appends a line break, which is why the expected value ends with a
                // newline.
                val currentSignature: String = Base64.encodeToString(md.digest(), Base64.DEFAULT)

                currentSignature == "8bv6YOGFv0JgnF+aEwTIpKoHA3w=\n"
            } ?: false
        } catch (e: Exception) {
            // A missing package raises NameNotFoundException and lands here; any other exception
            // is treated the same way.
            Log.d(NXLOG_TAG, "ToyControllerApp was not installed.")
            false
        }
    }

    @JvmStatic
    fun e(message: String) {
        if (debugFlag) Log.e(NXLOG_TAG, message)
    }

    @JvmStatic
    fun w(message: String) {
        if (debugFlag) Log.w(NXLOG_TAG, message)
    }

    @JvmStatic
    fun i(message: String) {
        if (debugFlag) Log.i(NXLOG_TAG, message)
    }

    @JvmStatic
    fun d(message: String) {
        if (debugFlag) Log.d(NXLOG_TAG, message)
    }

    @JvmStatic
    fun v(message: String) {
        if (debugFlag) Log.v(NXLOG_TAG, message)
    }

}
