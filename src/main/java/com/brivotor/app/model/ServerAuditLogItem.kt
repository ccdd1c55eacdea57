/*
 * Holds one server audit log entry; every text field except actionType defaults to empty.
 */
package com.brivotor.app.model

data class ServerAuditLogItem(
    val id: Int,
    val actionType: String,
    val details: String = "",
    val actorName: String = "",
    val actorAvatarUrl: String = "",
    val targetName: String = "",
    val createdAt: String = ""
)
