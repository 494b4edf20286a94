/*
 * The sign-in environments that differ from the SDK's own (NXPService.authenticationEnvironment is
 * null for the SDK's own).
 */
package com.callalin.core_ktx.auth

enum class NXPAuthenticationEnvironment {
    GAMANIA,
    MINTROCKET
}
