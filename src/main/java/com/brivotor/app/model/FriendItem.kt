/*
 * Holds one friend entry as an immutable value: identity, display images, presence and profile
 * text.
 */
package com.brivotor.app.model

/**
 * Only id, username, displayName and avatarUrl must be given; status defaults to "offline",
 * requestId to 0, and the member URLs and locaTag to null.
 */
data class FriendItem(
    val id:              Int,
    val requestId:       Int     = 0,
    val username:        String,
    val displayName:     String,
    val avatarUrl:       String,
    val memberFrameUrl:  String?   = null,
    val memberThemeUrl:  String?   = null,
    val memberPopoverUrl: String?  = null,
    val status:          String    = "offline",
    val customStatus:    String    = "",
    val bio:             String    = "",
    val locaTag:         LocaTag?  = null,
    /** "outbound" for a request this user sent; the friends list and incoming requests leave it null. */
    val requestDirection: String?  = null,
)
