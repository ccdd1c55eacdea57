/*
 * Callback that forwards a selected option index to onVotePoll along with the bound message's id.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.ChatMessage

internal class PollVoteHandler(
    private val onVotePoll: (Int, Int) -> Unit,
    private val msg: ChatMessage
) : (Int) -> Unit {
    override fun invoke(optionIndex: Int) {
        onVotePoll(msg.id, optionIndex)
    }
}
