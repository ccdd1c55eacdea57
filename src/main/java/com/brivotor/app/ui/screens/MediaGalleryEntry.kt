/*
 * Pairs a chat message with one media URL and whether it is video.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.ChatMessage

internal data class MediaGalleryEntry(
    val msg: ChatMessage,
    val mediaUrl: String,
    val isVideo: Boolean
)
