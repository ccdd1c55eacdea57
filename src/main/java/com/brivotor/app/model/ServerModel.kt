/*
 * Immutable data class holding one server's profile, membership state, counters and primaum perks;
 * every field except id and name has a default, so callers can build one from partial data.
 */
package com.brivotor.app.model

/**
 * As a data class, equality and copy() cover every field, so updates are made with copy(field =
 * ...) rather than mutation.
 */
data class ServerModel(
    val id: Int,
    val name: String,
    val description: String = "",
    val iconUrl: String? = null,
    val bannerUrl: String? = null,
    val ownerId: Int = 0,
    val isDefault: Boolean = false,
    val isLoca: Boolean = false,
    val locaTag: String? = null,
    val locaTagIconRaw: String? = null,
    val locaTagIconUrl: String? = null,
    val isDiscoverable: Boolean = true,
    val requireApproval: Boolean = false,
    val disableLinkPreviews: Boolean = false,
    val inviteCode: String = "",
    val userRole: String = "member",
    val memberCount: Int = 0,
    val onlineCount: Int = 0,
    val unreadCount: Int = 0,
    val isJoined: Boolean = true,
    val isPending: Boolean = false,
    val primaumLevel: Int = 0,
    val primaumMembers: Int = 0,
    val primaumPerks: ServerPrimaumPerks = ServerPrimaumPerks(),
    // Shown on explore cards; null when the server sends none.
    val emoji: String? = null,
    val isVerified: Boolean? = null,
    val subtitle: String? = null,
    val isKinky: Boolean? = null,
    val postCount: Int? = null,
) {
    /** The first letters of the name's words, as the icon tile shows when there is no icon. */
    val initials: String get() = name.split(' ').filter { it.isNotBlank() }.joinToString("") { it.take(1) }
}
