/*
 * Tap callback for a message bubble. It always fires a light haptic first, then either loads the
 * user's own text message into the editor or toggles a thumbs-up reaction. Entering edit mode
 * clears the reply target, sets the edit target and copies the content into the input state. Call
 * and group event messages never enter edit mode, even when they are the user's own. An ephemeral
 * message gets only the haptic.
 */
package com.brivotor.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.brivotor.app.model.ChatMessage
import com.brivotor.app.ui.components.isCallEventMessage
import com.brivotor.app.ui.components.isGroupEventMessage

private class MessageTapHandler(
    private val haptics: HapticFeedback,
    private val msg: ChatMessage,
    private val currentUserId: Int,
    private val onToggleReaction: (Int, String) -> Unit,
    private val replyTarget: MutableState<ChatMessage?>,
    private val editingTarget: MutableState<ChatMessage?>,
    private val inputText: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        // Because this check comes after the haptic, a tap on an ephemeral message still vibrates
        // but changes no state.
        if (!msg.isEphemeral) {
            // A tap on one of MY own (text) messages enters "edit" mode:
            // it loads the content into the text box instead of reacting.
            // Other messages react with 👍 on tap.
            if (msg.userId == currentUserId && msg.content.isNotBlank()
                && !isCallEventMessage(msg.content) && !isGroupEventMessage(msg.content)
            ) {
                replyTarget.value = null // editing and replying are mutually exclusive
                editingTarget.value = msg
                // Overwrites any draft already typed in the input field.
                inputText.value = msg.content
            } else {
                onToggleReaction(msg.id, "👍")
            }
        }
    }
}
