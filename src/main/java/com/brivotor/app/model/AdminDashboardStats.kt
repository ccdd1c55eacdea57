/*
 * Groups the admin dashboard's user, server, channel, message and report counts into one immutable
 * value.
 */
package com.brivotor.app.model

/**
 * Every count defaults to zero, so the no-argument constructor gives an all-zero snapshot and
 * callers can set only the counts they have, by name.
 */
data class AdminDashboardStats(
    val totalUsers         : Int = 0,
    val onlineUsers        : Int = 0,
    val newUsers24h        : Int = 0,
    val bannedUsers        : Int = 0,
    val adminUsers         : Int = 0,
    val twofaUsers         : Int = 0,
    val totalServers       : Int = 0,
    val totalChannels      : Int = 0,
    val nsfwChannels       : Int = 0,
    val channelMessages    : Int = 0,
    val dmMessages         : Int = 0,
    val activeVoiceUsers   : Int = 0,
    val openSupportTickets : Int = 0,
    val openSecurityReports: Int = 0,
    val activeIpBans       : Int = 0
)
