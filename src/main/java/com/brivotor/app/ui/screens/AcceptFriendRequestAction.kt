/*
 * Accepts a request by sending the "accept" action with the sender's user id and request id.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.FriendItem
import com.brivotor.app.viewmodel.AppViewModel

internal fun acceptFriendRequestAction(vm: AppViewModel, req: FriendItem) {
    vm.friendAction("accept", userId = req.id, requestId = req.requestId)
}
