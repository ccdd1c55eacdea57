/*
 * Holds one user account's profile, role, ban and security flags, plus server and session counts.
 */
package com.brivotor.app.model

/**
 * Every property is required because none has a default.
 */
data class AdminUserItem(
    val id: Int,
    val username: String,
    val displayName: String,
    val email: String,
    val avatarUrl: String,
    val role: String,
    val isBot: Boolean,
    val isVerified: Boolean,
    val twoFactorEnabled: Boolean,
    val isBanned: Boolean,
    val banReason: String,
    val bannedUntil: String,
    val serverCount: Int,
    val activeSessions: Int,
    val createdAt: String,
)
