/*
 * Callback that passes each received component id string to onBotButtonClick, paired with the
 * bound message's id.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.ChatMessage

internal class BotButtonHandler(
    private val onBotButtonClick: (Int, String) -> Unit,
    private val msg: ChatMessage
) : (String) -> Unit {
    override fun invoke(customId: String) {
        onBotButtonClick(msg.id, customId)
    }
}
