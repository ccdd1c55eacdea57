/*
 * Holds one member of a group conversation as an immutable value; by default the member is offline
 * and not the owner.
 */
package com.brivotor.app.model

data class DmGroupParticipant(
    val id: Int,
    val username: String,
    val displayName: String,
    val avatarUrl: String,
    val memberFrameUrl: String? = null,
    val memberThemeUrl: String? = null,
    val status: String = "offline",
    val customStatus: String = "",
    val isOwner: Boolean = false
)
