/*
 * Immutable value holding one call participant's display and media state; only frameUrl and
 * themeUrl may be null.
 */
package com.brivotor.app.ui.screens

internal data class DmCallGridTile(
    val userId: Int,
    val displayName: String,
    val username: String,
    val avatarUrl: String,
    val frameUrl: String?,
    val themeUrl: String?,
    val callStatus: String,
    val isSpeaking: Boolean,
    val isMuted: Boolean,
    val isDeafened: Boolean,
    val hasCamera: Boolean,
    val hasScreen: Boolean
) {
    /** The tile's stream to watch: its screen share, else its camera; null without either. */
    val streamKey: String? get() = if (hasScreen) "$userId:screen" else if (hasCamera) "$userId:camera" else null
}
