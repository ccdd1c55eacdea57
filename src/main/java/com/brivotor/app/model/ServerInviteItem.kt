/*
 * Describes one server invite code with its usage counts and expiry.
 */
package com.brivotor.app.model

/**
 * Only id and code are required; the counts default to zero and expiresAt to null.
 */
data class ServerInviteItem(
    val id: Int,
    val code: String,
    val uses: Int = 0,
    val maxUses: Int = 0,
    val expiresAt: String? = null,
    val createdAt: String = "",
)
