/*
 * What the game tells about a screenshot it uploads: the image's MIME type, the set it belongs to,
 * and the situation and location it was taken in.
 */
package com.callalin.core_ktx.support.model

data class NXPUploadScreenshotInfo(
    val mimeType: String,
    val id: String,
    val title: String,
    val situation: String,
    val location: String
)
