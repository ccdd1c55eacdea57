/*
 * Describes one gallery image or video, with its content Uri, MIME type, duration, album bucket
 * and date added in seconds.
 */
package com.brivotor.app.ui.components

import android.net.Uri

data class DeviceGalleryMediaItem(
    val id: Long,
    val uri: Uri,
    val mimeType: String,
    val isVideo: Boolean,
    val durationMs: Long,
    val bucketName: String,
    val dateAddedSec: Long,
)
