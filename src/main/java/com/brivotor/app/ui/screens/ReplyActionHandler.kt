/*
 * No-argument callback that makes the bound message the reply target, clearing any edit target
 * first so the two states are not set together.
 */
package com.brivotor.app.ui.screens

import androidx.compose.runtime.MutableState
import com.brivotor.app.model.ChatMessage

internal class ReplyActionHandler(
    private val msg: ChatMessage,
    private val editingTarget: MutableState<ChatMessage?>,
    private val replyTarget: MutableState<ChatMessage?>
) : () -> Unit {
    override fun invoke() {
        // Ephemeral messages are ignored, and neither state changes.
        if (!msg.isEphemeral) {
            editingTarget.value = null // Replying and editing are mutually exclusive
            replyTarget.value = msg
        }
    }
}
