/*
 * No-argument callback that makes the bound message the reply target, clearing any edit target
 * first so the two states are not set together.
 */
package com.brivotor.app.ui.screens

import androidx.compose.runtime.MutableState
import com.brivotor.app.model.ChatMessage

internal class ReplyActionHandler(
    private val msg: ChatMessage,
    private val editingTargetDelegate: MutableState<ChatMessage?>,
    private val replyTargetDelegate: MutableState<ChatMessage?>
) : () -> Unit {
    override fun invoke() {
        // Ephemeral messages are ignored, and neither state changes.
        if (!msg.isEphemeral) {
            editingTargetDelegate.value = null // Resposta e edição são mutuamente exclusivas
            replyTargetDelegate.value = msg
        }
    }
}
