/*
 * No-argument callback that passes the bound message's id to onDismissEphemeral.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.ChatMessage

private class EphemeralDismisser(
    private val onDismissEphemeral: (Int) -> Unit,
    private val msg: ChatMessage
) : () -> Unit {
    override fun invoke() {
        onDismissEphemeral(msg.id)
    }
}
