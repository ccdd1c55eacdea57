/*
 * Callback bound to one message that forwards each chosen emoji to onToggleReaction together with
 * that message's id.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.ChatMessage

private class ReactionToggler(
    private val onToggleReaction: (Int, String) -> Unit,
    private val msg: ChatMessage
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        onToggleReaction(msg.id, emoji)
    }
}
