/*
 * Returns a click callback that opens the user popover for req.id with false.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.FriendItem
import com.brivotor.app.viewmodel.AppViewModel

internal fun InspectUserPopoverAction(req: FriendItem, vm: AppViewModel): () -> Unit =
    { vm.inspectUserPopover(req.id, false) }
