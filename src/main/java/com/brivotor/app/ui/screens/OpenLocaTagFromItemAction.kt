/*
 * The tag to open arrives as the call argument and is handed to the view model's card opener, so
 * one instance serves every item.
 */
package com.brivotor.app.ui.screens

internal class OpenLocaTagFromItemAction(private val vm: com.brivotor.app.viewmodel.AppViewModel) : Function1<com.brivotor.app.model.LocaTag, Unit> {
	override fun invoke(it: com.brivotor.app.model.LocaTag) = vm.openLocaTagCard(it)
}
