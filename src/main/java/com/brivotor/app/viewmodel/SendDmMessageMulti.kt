/*
 * Sends a direct message with the same upload-then-post flow used for channels: attachments are
 * uploaded in order, one message is posted to dm/messages.php, and the returned message is
 * appended to dmMessages. Failures only show a toast, with no slowmode or timeout handling.
 */
package com.brivotor.app.viewmodel

import android.net.Uri
import com.brivotor.app.model.DmConversation
import com.brivotor.app.model.JsonParsers
import java.io.File
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun AppViewModel.sendDmMessageMulti(
    attachmentUris: List<Uri>,
    dm: DmConversation,
    content: String,
    replyToId: Int?,
    voice: File? = null,
) {
    val list = ArrayList<String>()
    var mimeHint: String? = null
    // A voice recording goes up as one (type audio) after the files; its temp file is then done with.
    for (u in attachmentUris + listOfNotNull(voice)) {
        val up = if (u is File) api.uploadVoiceMessage(u).also { u.delete() } else api.uploadChatAttachment(u as Uri)
        val d = up.data
        // Any failed upload aborts the whole send before anything is posted.
        if (!up.success || d == null) {
            showToast(up.message.ifBlank { "Dosya yüklenemedi." }, isError = true)
            return
        }
        val url = d.optString("url", "").trim()
        if (url.isNotEmpty()) {
            list.add(url)
            // Uploads without a url are dropped; the first kept one decides attachment_type when
            // exactly one URL remains.
            if (mimeHint == null) mimeHint = d.optString("attachment_type", "image")
        }
    }
    val payload = JSONObject()
        .put("conversation_id", dm.conversationId)
        .put("content", content)
        .put("client_msg_id", "dm_${System.currentTimeMillis()}")
    if (replyToId != null && replyToId > 0) payload.put("reply_to_id", replyToId)
    when {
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
    val res = api.post("dm/messages.php", payload)
    val data = res.data
    if (res.success && data != null) {
        data.optJSONObject("message")?.let { m ->
            val parsed = JsonParsers.parseMessage(m)
            // Skips the append when a message with the same id is already in dmMessages, so it is
            // never added twice.
            _state.update { s ->
                if (s.dmMessages.any { it.id == parsed.id }) s
                else s.copy(dmMessages = s.dmMessages + parsed)
            }
        }
        // A success without a message object changes nothing and shows no toast.
        return
    }
    showToast(res.message.ifBlank { "Mesaj gönderilemedi." }, isError = true)
}
