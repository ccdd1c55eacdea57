/*
 * Wraps the view model's openLocaTagCard as a plain function taking a tag.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.LocaTag
import com.brivotor.app.viewmodel.AppViewModel

private fun OpenLocaTagCardAction(vm: AppViewModel): (LocaTag) -> Unit =
    { tag -> vm.openLocaTagCard(tag) }
