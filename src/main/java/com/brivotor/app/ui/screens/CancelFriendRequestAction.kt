/*
 * Returns a callback that cancels a sent request, passing both the requestId and the user's id.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.FriendItem
import com.brivotor.app.viewmodel.AppViewModel

internal fun CancelFriendRequestAction(req: FriendItem, vm: AppViewModel): () -> Unit =
    { vm.friendAction("cancel", requestId = req.requestId, userId = req.id) }
