/*
 * Wraps deleting one server emoji as a no-argument callback that passes its id to the view model.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.ServerEmojiItem
import com.brivotor.app.viewmodel.AppViewModel

internal class DeleteServerEmojiAction(
    private val vm: AppViewModel,
    private val emoji: ServerEmojiItem,
) : Function0<Unit> {
    override fun invoke() {
        deleteEmoji()
    }

    fun deleteEmoji() {
        vm.deleteServerEmoji(emoji.id)
    }
}
