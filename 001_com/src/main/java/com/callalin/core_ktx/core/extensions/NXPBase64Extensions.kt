/*
 * Base64 (standard alphabet, padded, one line) of a string's UTF-8 bytes, and back.
 */
package com.callalin.core_ktx.core.extensions

import java.util.Base64

fun String.base64EncodeStr(): String = Base64.getEncoder().encodeToString(toByteArray(Charsets.UTF_8))

fun String.base64DecodeStr(): String = String(Base64.getDecoder().decode(this), Charsets.UTF_8)
