/*
 * Creates a thread from a chat message by posting to the thread endpoint. On success it reloads
 * that channel's thread list and opens the new thread as a channel; otherwise it shows an error
 * toast.
 */
package com.brivotor.app.viewmodel

import com.brivotor.app.model.ChatMessage
import com.brivotor.app.model.JsonParsers
import org.json.JSONObject
import kotlin.text.take
import kotlin.text.trim

internal suspend fun AppViewModel.createOrOpenMessageThreadAction(channelId: Int, message: ChatMessage, customName: String) {
        val body = JSONObject()
            .put("action", "create")
            .put("channel_id", channelId)
            .put("message_id", message.id)
        // A blank name is left out. Otherwise the name is trimmed and cut to 90 characters, so a
        // 120-character name sends only its first 90.
        if (customName.isNotBlank()) body.put("name", customName.trim().take(90))
        val res = api.post("channels/threads.php", body)
        val threadJson = res.data?.optJSONObject("thread")
        // Both a success flag and a "thread" object are needed, so a success reply without the
        // object still ends in the error toast.
        if (res.success && threadJson != null) {
            val forumThread = JsonParsers.parseForumThread(threadJson, channelId)
            loadForumThreadsForChannel(channelId)
            // This gives null when the channel isn't in the current state, and that null is passed
            // on unchanged.
            val parent = _state.value.channels.firstOrNull { it.id == channelId }
            openForumThreadAsChannel(forumThread, parent)
        } else showToast(res.message.ifBlank { "Konu açılamadı." }, true)
    }
