/*
 * Immutable bot app record; omitted description, visibility and counts default to empty, false and
 * zero.
 */
package com.brivotor.app.model

data class OwnedBotApp(
    val id: Int,
    val userId: Int,
    val clientId: String,
    val name: String,
    val username: String,
    val description: String = "",
    val avatarUrl: String,
    val isPublic: Boolean = false,
    val commandCount: Int = 0,
    val serverCount: Int = 0
)
