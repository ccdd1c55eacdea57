/*
 * Invoking it opens the captured conversation through the view model.
 */
package com.brivotor.app.ui.screens

internal class OpenDmItemAction(private val vm: com.brivotor.app.viewmodel.AppViewModel, private val dm: com.brivotor.app.model.DmConversation) : Function0<Unit> {
	override fun invoke() = vm.openDmConversation(dm)
}
