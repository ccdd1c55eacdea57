/*
 * Holds one server's summary, including its member, channel and NSFW channel counts.
 */
package com.brivotor.app.model

data class AdminServerItem(
    val id: Int,
    val name: String,
    val ownerUsername: String,
    val inviteCode: String,
    val isDefault: Boolean,
    val memberCount: Int,
    val channelCount: Int,
    val nsfwChannelCount: Int,
)
