/*
 * Binds a view model and a bot into a () -> Unit, usable directly as an onClick handler.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.OwnedBotApp
import com.brivotor.app.viewmodel.AppViewModel

// Click handler that issues a new token for the given bot.
internal class RegenerateBotTokenAction(
    private val vm: AppViewModel,
    private val bot: OwnedBotApp
) : () -> Unit {
    override fun invoke() {
        // Only the bot's id reaches the view model.
        vm.regenerateBotToken(bot.id)
    }
}
