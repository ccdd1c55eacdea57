/*
 * Immutable snapshot of one channel: identity, category and parent links, type and state flags,
 * voice and forum contents, and permission maps keyed by permission key or role id.
 */
package com.brivotor.app.model

/**
 * Only id, serverId, categoryId and name must be supplied, and categoryId may be null. As a data
 * class, copy() changes single fields, and equality compares every field, including lists and
 * maps.
 */
data class ChannelModel(
    val id: Int,
    val serverId: Int,
    val categoryId: Int?,
    val name: String,
    val type: String = "text",
    val topic: String = "",
    val position: Int = 0,
    val isDefault: Boolean = false,
    val isPrivate: Boolean = false,
    val isNsfw: Boolean = false,          // NSFW flag
    val isAfk: Boolean = false,           // is this the AFK channel?
    val isTempHub: Boolean = false,       // temp-channel-hub?
    val voiceStatus: String = "",          // voice channel status
    val parentChannelId: Int? = null,
    val threadArchived: Boolean = false,
    val isLockedForMe: Boolean = false,
    val slowmodeSeconds: Int = 0,
    // Voice channel settings
    val userLimit: Int = 0,
    val allowedRoleIds: List<Int> = emptyList(),
    // Permission overrides: permission_key → flag
    val permissionOverrides: Map<String, Boolean> = emptyMap(),
    // Role-specific overrides: roleId → Map<permKey, flag>
    val roleOverrides: Map<Int, Map<String, Boolean>> = emptyMap(),
    val myPermissions: Map<String, Boolean> = emptyMap(),
    // Voice participants
    val voiceUsers: List<VoiceParticipant> = emptyList(),
    // Forum-specific: threads
    val forumThreads: List<ForumThreadItem> = emptyList(),
    val lastMessageId: Int = 0
)

/** Values of ChannelModel.type that the code compares against. */
object ChannelType {
    const val VOICE = "voice"
}
