/*
 * Binds a view model and a bot into a () -> Unit that deletes that bot when invoked.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.OwnedBotApp
import com.brivotor.app.viewmodel.AppViewModel

// Click handler that deletes the given bot.
internal class DeleteOwnedBotAction(
    private val vm: AppViewModel,
    private val bot: OwnedBotApp
) : () -> Unit {
    override fun invoke() {
        vm.deleteOwnedBot(bot.id)
    }
}
