/*
 * Callback that stores the bound message's id and the chosen BotComponent as one Pair in shared
 * nullable state, so a single value carries both.
 */
package com.brivotor.app.ui.screens

import androidx.compose.runtime.MutableState
import com.brivotor.app.model.BotComponent
import com.brivotor.app.model.ChatMessage

internal class SelectMenuOpener(
    private val msg: ChatMessage,
    private val activeSelectMenuSheet: MutableState<Pair<Int, BotComponent>?>
) : (BotComponent) -> Unit {
    override fun invoke(comp: BotComponent) {
        activeSelectMenuSheet.value = msg.id to comp
    }
}
