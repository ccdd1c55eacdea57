/*
 * Defines a command owned by a bot, where only name and description lack defaults and the type
 * defaults to chat_input.
 */
package com.brivotor.app.model

data class SlashCommandDef(
    val id: Int = 0,
    val name: String,
    val description: String,
    val commandType: String = "chat_input",
    val botId: Int = 0,
    val botName: String = "Bot",
    val botAvatarUrl: String = "https://cdn.example/defaultbot.png",
    val options: List<SlashCommandOption> = emptyList()
)
