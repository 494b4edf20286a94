/*
 * Marks a class or member that the SDK's public documentation leaves out.
 */
package com.callalin.core_ktx.core.utils

@Retention(AnnotationRetention.BINARY)
annotation class ExcludeFromDocs
