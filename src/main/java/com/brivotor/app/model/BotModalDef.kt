/*
 * Modal definition with a title, input fields, identifying ids and bot name; nothing has a
 * default, so all are required.
 */
package com.brivotor.app.model

data class BotModalDef(
    val interactionId: Int,
    val channelId: Int,
    val messageId: Int,
    val botId: Int,
    val botName: String,
    val customId: String,
    val title: String,
    val fields: List<BotModalField>
)
