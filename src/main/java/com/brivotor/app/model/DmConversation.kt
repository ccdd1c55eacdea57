/*
 * Holds one conversation entry as an immutable value, covering one-to-one chats through the
 * recipient fields and groups through isGroup, creatorId and a list of DmGroupParticipant.
 */
package com.brivotor.app.model

/**
 * Only conversationId, title and avatarUrl are required; the defaults give an unpinned, unmuted,
 * non-request chat with two participants and no unread messages.
 */
data class DmConversation(
    val conversationId: Int,
    val isGroup: Boolean = false,
    val creatorId: Int = 0,
    val title: String,
    val recipientId: Int = 0,
    val recipientUsername: String = "",
    val avatarUrl: String,
    val bannerUrl: String? = null,
    val memberFrameUrl: String? = null,
    val memberThemeUrl: String? = null,
    val memberPopoverUrl: String? = null,
    val bio: String = "",
    val status: String = "offline",
    val customStatus: String = "",
    val locaTag: LocaTag? = null,
    val lastMessageText: String = "",
    val lastMessageAt: String = "",
    val unreadCount: Int = 0,
    val participantCount: Int = 2,
    val participants: List<DmGroupParticipant> = emptyList(),
    val isRequest: Boolean = false,
    val isPinned: Boolean = false,
    val mutedUntil: String? = null // When the mute ends, or null
)
