/*
 * Checks resolveEffectivePermissions on ChannelModel for one user, me, whose member record has id
 * 7 and a chosen subset of four roles. The resolve helper fixes the user and the role list, and by
 * default an owner id of 1 and no server-wide permissions, so each test varies only the channel,
 * the member's roles, the owner or the server permissions. Each result is a map from permission
 * name to whether it is granted.
 */
package com.brivotor.app.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** What a user may do in a channel, from the server's owner, their roles and the channel's overrides. */
class PermissionResolutionTest {
    private val me = UserProfile(id = 7, username = "ada", displayName = "Ada", avatarUrl = "")
    private val everyone = RoleModel(id = 1, name = "@everyone", isEveryone = true)
    private val roles = listOf(everyone, RoleModel(id = 2, name = "Sessiz"), RoleModel(id = 3, name = "Konuşmacı"), RoleModel(id = 5, name = "Ekip"))

    private fun memberWith(vararg roleIds: Int) = MemberModel(id = 7, username = "ada", displayName = "Ada", avatarUrl = "", roles = roles.filter { it.id in roleIds })

    /**
     * ownerId defaults to 1, so me (id 7) is the owner only when a test passes 7.
     */
    private fun ChannelModel.resolve(member: MemberModel, ownerId: Int = 1, serverPerms: Map<String, Boolean> = emptyMap()) =
        resolveEffectivePermissions(me, ownerId, serverPerms, member, roles)

    private val text = ChannelModel(id = 10, serverId = 1, categoryId = null, name = "genel")
    private val voice = ChannelModel(id = 11, serverId = 1, categoryId = null, name = "ses", type = "voice")

    @Test
    fun theOwnerMayDoEverythingButTypeInVoiceOrSpeakInTheAfkChannel() {
        val owner = memberWith()
        // As owner, sending is allowed in the text channel, while in the voice channel
        // send_messages is false and connect is true.
        assertTrue(text.resolve(owner, ownerId = 7).getValue("send_messages"))
        assertEquals(false to true, voice.resolve(owner, ownerId = 7).let { it.getValue("send_messages") to it.getValue("connect") })
        // Marking the voice channel AFK takes speak away even from the owner.
        assertFalse(voice.copy(isAfk = true).resolve(owner, ownerId = 7).getValue("speak"))
    }

    @Test
    fun oneRolesAllowOutweighsAnotherRolesDeny() {
        // In this channel role 2 denies sending and role 3 allows it.
        val channel = text.copy(roleOverrides = mapOf(2 to mapOf("send_messages" to false), 3 to mapOf("send_messages" to true)))
        // Role 2 alone is denied, roles 2 and 3 together are allowed because the allow wins, and
        // with no roles no override applies and sending stays allowed.
        assertFalse(channel.resolve(memberWith(2)).getValue("send_messages"))
        assertTrue(channel.resolve(memberWith(2, 3)).getValue("send_messages"))
        assertTrue(channel.resolve(memberWith()).getValue("send_messages"))
    }

    @Test
    fun aPrivateChannelShowsOnlyToItsAllowedRoles() {
        // With is_private set and only role 5 allowed, a role-2 member loses both viewing and
        // sending and a role-5 member keeps both.
        val channel = text.copy(permissionOverrides = mapOf("is_private" to true), allowedRoleIds = listOf(5))
        assertEquals(false to false, channel.resolve(memberWith(2)).let { it.getValue("view_channel") to it.getValue("send_messages") })
        assertEquals(true to true, channel.resolve(memberWith(5)).let { it.getValue("view_channel") to it.getValue("send_messages") })
    }

    @Test
    fun anAnnouncementChannelTakesPostsOnlyFromThoseWhoManageMessages() {
        val channel = text.copy(type = "announcement")
        assertFalse(channel.resolve(memberWith()).getValue("send_messages"))
        // manage_messages in the server permissions lets the same roleless member post.
        assertTrue(channel.resolve(memberWith(), serverPerms = mapOf("manage_messages" to true)).getValue("send_messages"))
    }
}
