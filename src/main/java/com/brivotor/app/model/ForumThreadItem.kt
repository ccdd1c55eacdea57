/*
 * Holds one forum thread as an immutable value: where it sits under a server channel, its archive
 * state, activity counts and the post that started it.
 */
package com.brivotor.app.model

/**
 * Only id, serverId, parentChannelId and name must be given; the timestamps default to empty
 * strings, the counts and ids to 0, and starterThumbUrl to null.
 */
data class ForumThreadItem(
    val id:              Int,
    val serverId:        Int,
    val parentChannelId: Int,
    val parentMessageId: Int     = 0,
    val name:            String,
    val archived:        Boolean = false,
    val messageCount:    Int     = 0,
    val lastMessageAt:   String  = "",
    val createdAt:       String  = "",
    val ownerId:         Int     = 0,
    val starterUserId:   Int     = 0,
    val starterName:     String  = "",
    val starterAvatarUrl: String = "https://cdn.example/1.png",
    val starterContent:  String  = "",
    val starterThumbUrl: String? = null,
)
