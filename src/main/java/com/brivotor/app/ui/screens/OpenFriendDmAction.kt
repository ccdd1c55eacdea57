/*
 * Returns a callback that calls openFriendsScreen with false, then opens a DM with the friend's
 * id.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.FriendItem
import com.brivotor.app.viewmodel.AppViewModel

internal fun OpenFriendDmAction(vm: AppViewModel, friend: FriendItem): () -> Unit =
    { vm.openFriendsScreen(false); vm.openDmWithUser(friend.id) }
