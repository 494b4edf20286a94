/*
 * What a sign-in provider gave: the ticket that the server exchanges for a session (npToken) once
 * the user has agreed to the terms.
 */
package com.callalin.platform.auth.model

class NXPProviderAuthenticationInfo(val ticket: String?) {
    fun hasValidTicket(): Boolean = !ticket.isNullOrEmpty()
}
