/*
 * Holds an inviter's code and profile; avatarUrl may be null.
 */
package com.brivotor.app.model

data class PendingReferralInviter(
    val code: String,
    val username: String,
    val displayName: String,
    val avatarUrl: String? = null,
    val inviteCount: Int = 0
)
