/*
 * Holds one user's request to join a server, together with that user's profile fields.
 */
package com.brivotor.app.model

/**
 * Every field except createdAt must be supplied.
 */
data class ServerJoinRequestItem(
    val id: Int,
    val serverId: Int,
    val userId: Int,
    val username: String,
    val displayName: String,
    val avatarUrl: String,
    val createdAt: String = "",
    val status: String = "pending",
    val nickname: String? = null,
    val message: String? = null,
)
