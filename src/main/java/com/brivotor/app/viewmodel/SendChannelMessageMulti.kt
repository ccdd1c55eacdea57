/*
 * Uploads each attachment in order, then posts one channel message that refers to the uploaded
 * URLs and applies the reply to the shared view-model state. On success the message and any bot
 * reply are merged into the channel, local slowmode starts, and a bot interaction may be polled.
 * On failure, a 429 with retry_after starts a countdown and may update the channel's slowmode
 * length, while a 422 timeout message blocks the whole server for five minutes. Every failure ends
 * with an error toast.
 */
package com.brivotor.app.viewmodel

import android.net.Uri
import com.brivotor.app.model.ChannelModel
import com.brivotor.app.model.JsonParsers
import com.brivotor.app.model.numInt
import java.io.File
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun AppViewModel.sendChannelMessageMulti(
    attachmentUris: List<Uri>,
    ch: ChannelModel,
    content: String,
    replyToId: Int?,
    voice: File? = null,
) {
    val list = ArrayList<String>()
    var mimeHint: String? = null
    // Uploads run one at a time, and the first failed upload shows a toast and returns, so nothing
    // is posted even if earlier uploads succeeded.
    for (u in attachmentUris + listOfNotNull(voice)) {
        // A voice recording goes up as one (type audio); its temp file is then done with.
        val up = if (u is File) api.uploadVoiceMessage(u).also { u.delete() } else api.uploadChatAttachment(u as Uri)
        val d = up.data
        if (!up.success || d == null) {
            showToast(up.message.ifBlank { "Dosya yüklenemedi." }, isError = true)
            return
        }
        val url = d.optString("url", "").trim()
        // A successful upload with an empty url is skipped; only the first kept upload sets
        // mimeHint.
        if (url.isNotEmpty()) {
            list.add(url)
            if (mimeHint == null) {
                mimeHint = d.optString("attachment_type", "image")
            }
        }
    }
    val payload = JSONObject()
        .put("channel_id", ch.id)
        .put("content", content)
        .put("client_msg_id", "mob_${System.currentTimeMillis()}")
    if (replyToId != null && replyToId > 0) {
        payload.put("reply_to_id", replyToId)
    }
    when {
        // With no usable URLs neither branch runs and only the text content is sent.
        list.size == 1 -> {
            payload.put("attachment_url", list[0])
            payload.put("attachment_type", mimeHint ?: "image")
        }
        // Several attachments: sent as an array and also as its JSON text in attachment_url
        list.size > 1 -> {
            val arr = JSONArray()
            list.forEach { arr.put(it) }
            payload.put("attachments", arr)
            payload.put("attachment_url", arr.toString())
            payload.put("attachment_type", "image")
        }
    }
    val res = api.post("channels/messages.php", payload)
    val data = res.data
    if (res.success && data != null) {
        // Prefer the live active channel's settings when it is the channel sent to
        val eff = _state.value.activeChannel?.let { live -> if (live.id == ch.id) live else ch } ?: ch
        // With slowmodeSeconds 10 the channel is locked until now + 10000 ms, unless
        // isSlowmodeExempt returns true for eff.
        if (eff.slowmodeSeconds > 0 && !isSlowmodeExempt(eff)) {
            val until = System.currentTimeMillis() + eff.slowmodeSeconds * 1000L
            _state.update { it.copy(channelSlowmodeUntilMs = it.channelSlowmodeUntilMs + (eff.id to until)) }
        }
        data.optJSONObject("message")?.let { m ->
            appendOrUpdateChannelMessage(JsonParsers.parseMessage(m))
        }
        data.optJSONObject("bot_reply")?.let { botReply ->
            appendOrUpdateChannelMessage(JsonParsers.parseMessage(botReply))
        }
        // A positive bot_interaction_id starts pollBotInteraction for this channel; 0 or a missing
        // key skips it.
        val botInteractionId = data.numInt("bot_interaction_id", 0)
        if (botInteractionId > 0) {
            pollBotInteraction(botInteractionId, ch.id)
        }
        return
    }
    val raw = res.raw
    val errs = raw?.optJSONObject("errors")
    // retry_after is read from errors in the raw body first, then from data, else 0.
    val retryAfter = when {
        errs != null -> errs.numInt("retry_after", 0)
        data != null -> data.numInt("retry_after", 0)
        else -> 0
    }
    // slowmode_seconds is taken only from errors, defaulting to the channel's current value.
    val slowmodeSeconds = if (errs != null) {
        errs.numInt("slowmode_seconds", ch.slowmodeSeconds)
    } else {
        ch.slowmodeSeconds
    }
    // retryAfter 30 locks until now + 30000 ms; a positive slowmodeSeconds is also written to activeChannel
    // and channels so later sends use it.
    if (res.statusCode == 429 && retryAfter > 0) {
        val until = System.currentTimeMillis() + retryAfter * 1000L
        _state.update { s ->
            val map = s.channelSlowmodeUntilMs + (ch.id to until)
            s.copy(
                channelSlowmodeUntilMs = map,
                activeChannel = s.activeChannel?.let { a ->
                    if (a.id == ch.id && slowmodeSeconds > 0) a.copy(slowmodeSeconds = slowmodeSeconds) else a
                },
                channels = s.channels.map { c ->
                    if (c.id == ch.id && slowmodeSeconds > 0) c.copy(slowmodeSeconds = slowmodeSeconds) else c
                },
            )
        }
    } else if (res.statusCode == 422 && res.message.contains("zaman aşımı", ignoreCase = true)) {
        // Server-side timeout: block sending on this server for five minutes
        val until = System.currentTimeMillis() + 300_000L
        _state.update { s ->
            s.copy(serverTimeoutUntilMs = s.serverTimeoutUntilMs + (ch.serverId to until))
        }
        loadMembers(ch.serverId)
    }
    // Reached by every failure path, including after the 429 and 422 handling.
    showToast(res.message.ifBlank { "Mesaj gönderilemedi." }, isError = true)
}
