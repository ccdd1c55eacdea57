/*
 * Immutable primaum status for one server; built with no arguments, it reports level 0, next level
 * 1 and an empty invite code.
 */
package com.brivotor.app.model

data class ServerPrimaumInfo(
    val serverId: Int = 0,
    val level: Int = 0,
    val eligibleMembers: Int = 0,
    val nextLevel: Int? = 1,
    val nextRemaining: Int = 50,
    val inviteCode: String = "",
    val perks: ServerPrimaumPerks = ServerPrimaumPerks()
)
