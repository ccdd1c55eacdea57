/*
 * Pairs a ChatMessage with a server id as one immutable value that compares equal by both fields.
 */
package com.brivotor.app.model

data class InboxMentionItem(
    val serverId: Int,
    val msg: ChatMessage,
)
