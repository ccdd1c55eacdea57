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
        dedupKey = "dm_${finalMsg.id}",
        isDm = true,
        conversationId = finalMsg.conversationId,
        otherUserId = finalMsg.userId,
        displayName = finalMsg.displayName,
        title = convoMeta?.takeIf { it.isGroup }?.title,
        body = finalMsg.content,
        avatarRaw = finalMsg.avatarUrl,
    )
}
