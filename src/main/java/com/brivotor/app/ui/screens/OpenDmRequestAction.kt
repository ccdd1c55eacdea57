/*
 * Invoking it opens the captured request conversation through the view model.
 */
package com.brivotor.app.ui.screens

internal class OpenDmRequestAction(private val vm: com.brivotor.app.viewmodel.AppViewModel, private val req: com.brivotor.app.model.DmConversation) : Function0<Unit> {
	override fun invoke() = vm.openDmConversation(req)
}
