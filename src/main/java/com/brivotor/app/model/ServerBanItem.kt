/*
 * Holds one server ban; reason, bannedByName and createdAt default to empty strings.
 */
package com.brivotor.app.model

data class ServerBanItem(
    val id: Int,
    val userId: Int,
    val username: String,
    val displayName: String,
    val avatarUrl: String,
    val reason: String = "",
    val bannedByName: String = "",
    val createdAt: String = ""
)
