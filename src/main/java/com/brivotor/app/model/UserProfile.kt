/*
 * Holds one user's profile as an immutable Kotlin data class, so updates go through copy() and
 * equality compares every field, lists included.
 */
package com.brivotor.app.model

/**
 * Only id, username, displayName and avatarUrl must be passed; absent banner, member and locaTag
 * fields stay null, while other text fields default to empty strings, except status "online" and
 * role "user"; ageVerified defaults to true.
 */
data class UserProfile(
    val id: Int,
    val username: String,
    val displayName: String,
    val email: String = "",
    val avatarRaw: String = "",
    val avatarUrl: String,
    val bannerRaw: String? = null,
    val bannerUrl: String? = null,
    val memberFrameRaw: String? = null,
    val memberFrameUrl: String? = null,
    val memberThemeRaw: String? = null,
    val memberThemeUrl: String? = null,
    val memberPopoverRaw: String? = null,
    val memberPopoverUrl: String? = null,
    val bio: String = "",
    val status: String = "online",
    val customStatus: String = "",
    val customStatusEmoji: String = "",
    val role: String = "user",
    val isBot: Boolean = false,
    val twoFactorEnabled: Boolean = false,
    val ageVerified: Boolean = true,
    val isAdult: Boolean = false,
    val createdAt: String = "",
    val badges: List<UserBadge> = emptyList(),
    val connections: List<UserConnection> = emptyList(),
    val locaTag: LocaTag? = null,
    val locaTagServerId: Int? = null,
    val pricoinBalance: Int = 0,
    val pricoinInviteCount: Int = 0,
    val pricoinInviteCode: String = "",
)
