/*
 * Holds one bot's listing data; status defaults to online, commandCount to zero, and inServer and
 * isMine to false.
 */
package com.brivotor.app.model

data class ServerBotItem(
    val botId: Int,
    val userId: Int,
    val clientId: String = "",
    val name: String,
    val username: String,
    val avatarUrl: String,
    val status: String = "online",
    val description: String = "",
    val commandCount: Int = 0,
    val inServer: Boolean = false,
    val isMine: Boolean = false
)
