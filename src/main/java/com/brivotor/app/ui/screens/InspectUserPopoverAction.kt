/*
 * Opens the user popover for the request sender's id, passing false.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.FriendItem
import com.brivotor.app.viewmodel.AppViewModel

internal fun inspectUserPopoverAction(vm: AppViewModel, req: FriendItem) {
    vm.inspectUserPopover(req.id, false)
}

/** The same as a click callback: opens the user popover for req.id with false. */
internal fun InspectUserPopoverAction(req: FriendItem, vm: AppViewModel): () -> Unit =
    { vm.inspectUserPopover(req.id, false) }
