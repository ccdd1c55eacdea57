/*
 * Shows a direct-message notification keyed by "dm_" plus the message id. It carries the
 * conversation id instead of server and channel ids.
 */
package com.brivotor.app.viewmodel

import com.brivotor.app.model.ChatMessage
import com.brivotor.app.model.DmConversation
import com.brivotor.app.notifications.BrivotorNotificationHelper

internal suspend fun AppViewModel.notifyDmMessage(
    parsed: ChatMessage,
    convoMeta: DmConversation?,
) {
    BrivotorNotificationHelper.showMessageNotification(
        context = appContext(),
        messageKey = "dm_${parsed.id}",
        isDm = true,
        conversationId = parsed.conversationId,
        senderId = parsed.userId,
        senderName = parsed.displayName,
        chatTitle = convoMeta?.takeIf { it.isGroup }?.title,
        content = parsed.content,
        avatarUrl = parsed.avatarUrl,
    )
}
