/*
 * Returns a click callback that requests the user popover for this friend's id.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.FriendItem
import com.brivotor.app.viewmodel.AppViewModel

internal fun InspectFriendAction(vm: AppViewModel, friend: FriendItem): () -> Unit =
    { vm.inspectUserPopover(friend.id, false) }
