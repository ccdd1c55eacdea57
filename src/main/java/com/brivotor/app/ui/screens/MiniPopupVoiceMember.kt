/*
 * Immutable value holding one voice member's display and audio state; only frameUrl may be null.
 */
package com.brivotor.app.ui.screens

internal data class MiniPopupVoiceMember(
    val userId: Int,
    val displayName: String,
    val avatarUrl: String,
    val frameUrl: String?,
    val isSpeaking: Boolean,
    val isMuted: Boolean,
    val isDeafened: Boolean,
    val isSelf: Boolean
)
