/*
 * Closes the DM search screen, then has the view model jump to the entry's message by its
 * conversation, message and user ids.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.viewmodel.AppViewModel

internal class DmSearchJumpAction(
    private val vm: AppViewModel,
    private val item: MediaGalleryEntry,
) : () -> Unit {
    override fun invoke() {
        vm.openDmSearchScreen(false)
        vm.jumpToDmMessage(item.msg.conversationId, item.msg.id, item.msg.userId)
    }
}
