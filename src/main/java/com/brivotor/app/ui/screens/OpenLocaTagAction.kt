/*
 * Returns a callback asking the view model to open the tag's card.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.LocaTag
import com.brivotor.app.viewmodel.AppViewModel

internal fun OpenLocaTagAction(vm: AppViewModel, tag: LocaTag): () -> Unit =
    { vm.openLocaTagCard(tag) }

/** Passes each LocaTag it receives straight to the view model's openLocaTagCard. */
internal class OpenLocaTagAction(
    private val vm: AppViewModel,
) : Function1<LocaTag, Unit> {
    override fun invoke(it: LocaTag) {
        vm.openLocaTagCard(it)
    }

}
