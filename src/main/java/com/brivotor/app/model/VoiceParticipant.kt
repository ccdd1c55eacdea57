/*
 * Immutable value for one voice participant's profile and live audio and stream flags.
 */
package com.brivotor.app.model

/**
 * Every flag defaults to false, so a bare profile describes an unmuted, silent, non-bot
 * participant.
 */
data class VoiceParticipant(
    val userId: Int,
    val username: String,
    val displayName: String,
    val avatarUrl: String,
    val memberFrameUrl: String? = null,
    val memberThemeUrl: String? = null,
    val socketId: String = "",
    val isMuted: Boolean = false,
    val isDeafened: Boolean = false,
    val isSpeaking: Boolean = false,
    val isScreenSharing: Boolean = false,
    val isWatchingStream: Boolean = false,
    val isBot: Boolean = false,
)
