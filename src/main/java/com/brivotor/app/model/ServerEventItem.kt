/*
 * Holds one server event as immutable data: its place, start time, status and interest.
 */
package com.brivotor.app.model

/**
 * Only id, serverId and title are required; the other fields have defaults, with channelId
 * defaulting to null.
 */
data class ServerEventItem(
    val id: Int,
    val serverId: Int,
    val title: String,
    val description: String = "",
    val locationType: String = "voice",
    val locationText: String = "",
    val channelId: Int? = null,
    val channelName: String = "",
    val startTime: String = "",
    val status: String = "scheduled",
    val interestedCount: Int = 0,
    val userInterested: Boolean = false,
    val creatorName: String = "",
)
