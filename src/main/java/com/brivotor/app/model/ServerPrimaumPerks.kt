/*
 * Immutable perk set for a server, defaulting to 50 emoji, 5 stickers, 10 MB uploads and every
 * feature flag off.
 */
package com.brivotor.app.model

data class ServerPrimaumPerks(
    val emoji: Int = 50,
    val stickers: Int = 5,
    val uploadMb: Int = 10,
    val gifServerIcon: Boolean = false,
    val gifServerBanner: Boolean = false,
    val vanityInvite: Boolean = false,
    val primaumBadge: Boolean = false
)
