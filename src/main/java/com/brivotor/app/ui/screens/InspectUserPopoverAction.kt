/*
 * Opens the user popover for the request sender's id, passing false.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.FriendItem
import com.brivotor.app.viewmodel.AppViewModel

internal fun inspectUserPopoverAction(vm: AppViewModel, req: FriendItem) {
    vm.inspectUserPopover(req.id, false)
}
