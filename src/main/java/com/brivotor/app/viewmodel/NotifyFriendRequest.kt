/*
 * Shows a friend-request notification with the sender's id, display name and raw avatar value,
 * using the application context.
 */
package com.brivotor.app.viewmodel

import com.brivotor.app.notifications.BrivotorNotificationHelper

internal suspend fun AppViewModel.notifyFriendRequest(
    requesterId: Int,
    requesterName: String,
    avatarUrl: String,
) {
    BrivotorNotificationHelper.showFriendRequestNotification(
        context = appContext(),
        requesterId = requesterId,
        requesterName = requesterName,
        avatarUrl = avatarUrl,
    )
}
