/*
 * Closes DM search, switches to the messages tab, then opens the given conversation, in that
 * order.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.DmConversation
import com.brivotor.app.viewmodel.AppViewModel
import com.brivotor.app.viewmodel.MainTab

internal class DmConversationOpenAction(
    private val vm: AppViewModel,
    private val dm: DmConversation,
) : () -> Unit {
    override fun invoke() {
        vm.openDmSearchScreen(false)
        vm.setTab(MainTab.MESSAGES)
        vm.openDmConversation(dm)
    }
}
