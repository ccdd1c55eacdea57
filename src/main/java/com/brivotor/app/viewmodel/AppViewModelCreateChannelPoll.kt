/*
 * Sends a poll-create request for a channel and merges the returned poll message into the
 * channel's message list.
 */
package com.brivotor.app.viewmodel

import com.brivotor.app.model.ChannelModel
import com.brivotor.app.model.JsonParsers
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun AppViewModel.createChannelPoll(
    cleanOpts: List<String>,
    ch: ChannelModel,
    question: String,
    allowMultiple: Boolean
) {
    // Options are sent in the order the caller gives.
    val arr = JSONArray()
    cleanOpts.forEach { arr.put(it) }
    val body = JSONObject()
        .put("action", "create")
        .put("channel_id", ch.id)
        .put("question", question.trim())
        .put("options", arr)
        .put("allow_multiple", allowMultiple)
    val res = api.post("channels/poll.php", body)
    if (res.success && res.data != null) {
        // If the response has no message object, only the success toast appears and the list stays
        // unchanged.
        res.data.optJSONObject("message")?.let { msgJson ->
            appendOrUpdateChannelMessage(JsonParsers.parseMessage(msgJson))
        }
        showToast("Anket oluşturuldu!")
    } else {
        showToast(res.message.ifBlank { "Anket oluşturulamadı." }, true)
    }
}
