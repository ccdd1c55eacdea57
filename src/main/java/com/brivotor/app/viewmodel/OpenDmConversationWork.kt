/*
 * Loads the first page of a DM conversation into state. If there were unread messages, it first
 * marks the conversation read on the server. It then fetches up to 50 messages, drops duplicates
 * by id and works out where the unread divider starts. State is written only if the same
 * conversation is still the active DM, so a late response cannot overwrite a different chat.
 * Messages the chat got while the page loaded (a send, a realtime one) that are newer than the
 * page's last one stay after it.
 */
package com.brivotor.app.viewmodel

import com.brivotor.app.model.ChatMessage
import com.brivotor.app.model.DmConversation
import com.brivotor.app.model.JsonParsers
import kotlinx.coroutines.flow.update
import org.json.JSONObject

internal class OpenDmConversationWork(
    private val enterChatPane: Boolean,
    private val priorUnread: Int,
    private val convo: DmConversation,
    private val viewModel: AppViewModel,
) {
    suspend fun execute() {
        if (enterChatPane && priorUnread > 0 && convo.conversationId > 0) {
            // A failed read request is swallowed so the messages still load.
            try {
                viewModel.api.post(
                    "dm/conversation_prefs.php",
                    JSONObject()
                        .put("action", "read")
                        .put("conversation_id", convo.conversationId),
                )
            } catch (_: Throwable) {
            }
        }
        val res = viewModel.api.get("dm/messages.php?conversation_id=${convo.conversationId}&limit=50")
        val msgs = mutableListOf<ChatMessage>()
        val arr = res.data?.optJSONArray("messages")
        if (res.success && arr != null) {
            val seen = HashSet<Int>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val m = JsonParsers.parseMessage(o)
                // Messages with an id of 0 or less bypass the duplicate check and are always kept.
                if (m.id > 0 && !seen.add(m.id)) continue
                msgs.add(m)
            }
        }
        val me = viewModel._state.value.currentUser
        val myId = me?.id ?: 0
        val anchorDmId =
            if (priorUnread > 0) {
                // Example: with priorUnread 3 and other users' messages with ids 10, 12, 15 and
                // 18, takeLast gives 12, 15 and 18, so the anchor is 12.
                msgs.filter { it.userId != myId && it.id > 0 }.takeLast(priorUnread).firstOrNull()?.id ?: 0
            } else {
                0
            }
        viewModel._state.update {
            if (it.activeDm?.conversationId != convo.conversationId) {
                it
            } else {
                it.copy(
                    dmMessages = msgs + it.dmMessages.filter { m -> m.id > (msgs.lastOrNull()?.id ?: 0) },
                    dmUnreadFirstMsgId = if (anchorDmId > 0) anchorDmId else it.dmUnreadFirstMsgId,
                    isLoadingOlderDmMessages = false,
                    hasMoreDmMessages = msgs.size >= 50,
                )
            }
        }
        viewModel.loadSuppressedPreviews("dm", convo.conversationId)
    }
}
