/*
 * Holds a tag tied to a server id plus optional server details; omitted details default to empty,
 * null, false or zero.
 */
package com.brivotor.app.model

data class LocaTag(
    val serverId: Int,
    val tag: String,
    val iconUrl: String?,
    val serverName: String = "",
    val serverDescription: String = "",
    val serverIconUrl: String? = null,
    val serverBannerUrl: String? = null,
    val isPrivate: Boolean = false,
    val memberCount: Int = 0,
    val inviteCode: String = ""
)
