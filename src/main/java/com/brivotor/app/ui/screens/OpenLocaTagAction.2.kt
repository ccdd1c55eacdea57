/*
 * Passes each LocaTag it receives straight to the view model's openLocaTagCard.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.LocaTag
import com.brivotor.app.viewmodel.AppViewModel

internal class OpenLocaTagAction(
    private val vm: AppViewModel,
) : Function1<LocaTag, Unit> {
    override fun invoke(it: LocaTag) {
        vm.openLocaTagCard(it)
    }

}
