/*
 * Holds one custom emoji; only serverIconUrl is nullable, while serverId defaults to zero.
 */
package com.brivotor.app.model

data class ServerEmojiItem(
    val id: Int,
    val name: String,
    val imageUrl: String,
    val animated: Boolean = false,
    val serverId: Int = 0,
    val serverName: String = "",
    val serverIconUrl: String? = null
)
