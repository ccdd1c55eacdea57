/*
 * Holds one chat message as an immutable value, bundling author details, a copied snapshot of the
 * replied-to message, status flags, reactions, embeds, component rows and an optional poll.
 */
package com.brivotor.app.model

/**
 * Only id, channelId, userId, username, displayName, avatarUrl and content must be passed; every
 * other field defaults to an empty list, null, false, 0 or an empty string. As a data class it
 * compares by value and is changed through copy().
 */
data class ChatMessage(
    val id: Int,
    val channelId: Int,
    val channelName: String = "",
    val conversationId: Int = 0,
    val userId: Int,
    val username: String,
    val displayName: String,
    val avatarUrl: String,
    val memberFrameUrl: String? = null,
    val content: String,
    val attachmentUrls: List<String> = emptyList(),
    val attachmentType: String? = null,
    val replyToId: Int? = null,
    val replyToUserId: Int = 0,
    val replyAuthor: String? = null,
    val replyAuthorUsername: String? = null,
    val replyAuthorAvatarUrl: String? = null,
    val replyContent: String? = null,
    val replyAttachmentUrl: String? = null,
    val isEdited: Boolean = false,
    val isPinned: Boolean = false,
    val isBot: Boolean = false,
    val isEphemeral: Boolean = false,
    val suppressEmbeds: Boolean = false,
    val roleColor: String? = null,
    val roleIconUrl: String? = null,
    val locaTag: LocaTag? = null,
    val createdAt: String = "",
    val reactions: List<ReactionItem> = emptyList(),
    val embeds: List<BotEmbed> = emptyList(),
    val componentRows: List<List<BotComponent>> = emptyList(),
    val poll: PollData? = null
)
