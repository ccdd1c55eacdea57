/*
 * Returns a callback asking the view model to open the tag's card.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.LocaTag
import com.brivotor.app.viewmodel.AppViewModel

internal fun OpenLocaTagAction(vm: AppViewModel, tag: LocaTag): () -> Unit =
    { vm.openLocaTagCard(tag) }
