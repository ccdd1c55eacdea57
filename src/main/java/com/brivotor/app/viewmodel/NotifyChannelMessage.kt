/*
 * Shows a notification for a new server-channel message. The "ch_" prefix keeps its key apart from
 * a direct message with the same id. Server and channel ids let the notification point back to the
 * channel.
 */
package com.brivotor.app.viewmodel

import com.brivotor.app.model.ChatMessage
import com.brivotor.app.notifications.BrivotorNotificationHelper

internal suspend fun AppViewModel.notifyChannelMessage(
    parsed: ChatMessage,
    srvId: Int,
    notifTitle: String,
) {
    // The caller's title is passed through unchanged.
    BrivotorNotificationHelper.showMessageNotification(
        context = appContext(),
        messageKey = "ch_${parsed.id}",
        isDm = false,
        serverId = srvId,
        channelId = parsed.channelId,
        senderId = parsed.userId,
        senderName = parsed.displayName,
        chatTitle = notifTitle,
        content = parsed.content,
        avatarUrl = parsed.avatarUrl,
    )
}
