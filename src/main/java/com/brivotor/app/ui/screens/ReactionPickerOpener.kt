/*
 * No-argument callback that stores the bound message's id in shared nullable state, marking it as
 * the reaction picker's target message.
 */
package com.brivotor.app.ui.screens

import androidx.compose.runtime.MutableState
import com.brivotor.app.model.ChatMessage

internal class ReactionPickerOpener(
    private val msg: ChatMessage,
    private val reactionPickerTargetMsgId: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        reactionPickerTargetMsgId.value = msg.id
    }
}
