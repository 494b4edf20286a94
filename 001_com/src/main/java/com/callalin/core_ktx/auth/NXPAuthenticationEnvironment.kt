/*
 * The sign-in environments that change what the platform shows: Gamania's (its own account menu and
 * company name) and Mintrocket's.
 */
package com.callalin.core_ktx.auth

enum class NXPAuthenticationEnvironment {
    GAMANIA,
    MINTROCKET
}
