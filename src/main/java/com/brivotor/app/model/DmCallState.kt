/*
 * Immutable snapshot of a voice call in a conversation, holding ring status, per-user called,
 * accepted and declined lists, participants and who is speaking, replaced through copy() as state
 * changes.
 */
package com.brivotor.app.model

/**
 * startedAtMs's default is evaluated on each construction, so a new instance without it takes the
 * current wall-clock time, while copy() keeps the existing value unless overridden.
 */
data class DmCallState(
    val callId: Int,
    val conversationId: Int,
    val isGroup: Boolean = false,
    val isIncomingRing: Boolean = false,
    val status: String = "calling",
    val peerUserId: Int = 0,
    val title: String = "Sesli Arama",
    val avatarUrl: String = "https://cdn.example/1.png",
    val memberFrameUrl: String? = null,
    val callingUserIds: List<Int> = emptyList(),
    val acceptedUserIds: List<Int> = emptyList(),
    val declinedUserIds: List<Int> = emptyList(),
    val participants: List<DmGroupParticipant> = emptyList(),
    val speakingUserIds: Set<Int> = emptySet(),
    val isPeerSpeaking: Boolean = false,
    val startedAtMs: Long = System.currentTimeMillis()
)
