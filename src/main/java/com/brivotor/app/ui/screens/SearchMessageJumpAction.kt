/*
 * A callback with no arguments that passes the stored message to onJump when invoked.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.ChatMessage

internal class SearchMessageJumpAction(
    private val onJump: (ChatMessage) -> Unit,
    private val message: ChatMessage,
) : () -> Unit {
    override fun invoke() {
        onJump(message)
    }
}
