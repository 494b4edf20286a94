/*
 * Marks a class that a server's JSON answer is read into.
 */
package com.callalin.core_ktx.core.networking.interfaces

interface NXPResponse
