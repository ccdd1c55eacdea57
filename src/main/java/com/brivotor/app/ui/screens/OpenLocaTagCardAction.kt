/*
 * Unlike the DM actions, it captures no item: the tag arrives as the call argument and is passed
 * to the view model to open its card.
 */
package com.brivotor.app.ui.screens

private class OpenLocaTagCardAction(private val vm: com.brivotor.app.viewmodel.AppViewModel) : Function1<com.brivotor.app.model.LocaTag, Unit> {
	override fun invoke(it: com.brivotor.app.model.LocaTag) = vm.openLocaTagCard(it)
}
