/*
 * Builds the click handler that leaves the search view and jumps to a chosen message.
 */
package com.brivotor.app.ui.screens

import androidx.compose.runtime.MutableState

import com.brivotor.app.model.ChatMessage
import com.brivotor.app.viewmodel.AppViewModel

/**
 * The menu and the caller's view close before the jump. When onClose is null, only the menu
 * closes.
 */
private fun JumpToMessageAction(
    onClose: (() -> Unit)?,
    vm: AppViewModel,
    msg: ChatMessage,
    showFiltersMenu: MutableState<Boolean>
): () -> Unit = {
    showFiltersMenu.value = false
    onClose?.invoke()
    vm.jumpToServerMessage(msg.channelId, msg.id)
}
