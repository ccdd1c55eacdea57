/*
 * Shows a direct-message notification, keyed by "dm_" plus the message id and routed by
 * conversation id instead of server and channel.
 */
package com.brivotor.app.viewmodel

import com.brivotor.app.model.ChatMessage
import com.brivotor.app.model.DmConversation
import com.brivotor.app.notifications.BrivotorNotificationHelper

internal suspend fun AppViewModel.notifyDmMessage(
    finalMsg: ChatMessage,
    convoMeta: DmConversation?,
) {
    BrivotorNotificationHelper.showMessageNotification(
        context = appContext(),
        messageKey = "dm_${finalMsg.id}",
        isDm = true,
        conversationId = finalMsg.conversationId,
        senderId = finalMsg.userId,
        senderName = finalMsg.displayName,
        chatTitle = convoMeta?.takeIf { it.isGroup }?.title,
        content = finalMsg.content,
        avatarUrl = finalMsg.avatarUrl,
    )
}
