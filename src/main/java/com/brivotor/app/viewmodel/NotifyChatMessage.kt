/*
 * Shows a server-channel message notification with the given server id and title; the "ch_" key
 * prefix keeps these ids apart from the "dm_" keys used for direct messages.
 */
package com.brivotor.app.viewmodel

import com.brivotor.app.model.ChatMessage
import com.brivotor.app.notifications.BrivotorNotificationHelper

internal suspend fun AppViewModel.notifyChatMessage(
    parsed: ChatMessage,
    srvId: Int,
    notifTitle: String,
) {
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
