/*
 * Mirrors the accept action but sends the "decline" action string with the same two ids.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.FriendItem
import com.brivotor.app.viewmodel.AppViewModel

internal fun declineFriendRequestAction(vm: AppViewModel, req: FriendItem) {
    vm.friendAction("decline", userId = req.id, requestId = req.requestId)
}
