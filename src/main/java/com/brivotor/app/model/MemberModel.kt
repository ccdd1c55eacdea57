/*
 * Carries one member's profile, images, status, roles, server tag and permission flags; only id,
 * username, displayName and avatarUrl must be given, and every other field has a default.
 */
package com.brivotor.app.model

/**
 * The generated equals and copy cover every field, so a changed role or permission entry makes two
 * instances unequal.
 */
data class MemberModel(
    val id: Int,
    val username: String,
    val displayName: String,
    val nickname: String? = null,
    val avatarUrl: String,
    val bannerUrl: String? = null,
    val memberFrameUrl: String? = null,   // Member frame
    val memberThemeUrl: String? = null,   // Background theme
    val memberPopoverUrl: String? = null, // Profile popover
    val bio: String = "",
    val status: String = "offline",
    val customStatus: String = "",
    val isBot: Boolean = false,
    val isOwner: Boolean = false,
    val serverRole: String = "member",
    val roleColor: String? = null,
    val roleIconUrl: String? = null,
    val primaryRoleName: String? = null,
    val primaryRoleId: Int? = null,
    val roles: List<RoleModel> = emptyList(),
    val locaTag: LocaTag? = null,           // Server tag
    val timeoutUntil: String? = null,
    val effectivePermissions: Map<String, Boolean> = emptyMap()
)
