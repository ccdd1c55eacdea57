/*
 * Sends a mute or unmute request for one DM conversation. On success it copies the server's
 * returned mute expiry into both the conversation list and the open conversation in state. It then
 * reports the outcome with a toast.
 */
package com.brivotor.app.viewmodel

import com.brivotor.app.model.DmConversation
import com.brivotor.app.model.nullableStr
import kotlinx.coroutines.flow.update
import org.json.JSONObject

suspend fun AppViewModel.muteDmConversation(convo: DmConversation, minutes: Int?) {
        val body = JSONObject()
            .put("action", "mute")
            .put("conversation_id", convo.conversationId)
        // Null or zero unmutes ("off"), any negative value mutes for good ("forever"), and a
        // positive value such as 60 is sent as that many minutes.
        if (minutes == null || minutes == 0) {
            body.put("minutes", "off")
        } else if (minutes < 0) {
            body.put("minutes", "forever")
        } else {
            body.put("minutes", minutes)
        }

        val result = api.post("dm/conversation_prefs.php", body)
        if (result.success) {
            // The server's muted_until, not the requested minutes, is stored, and a null value
            // clears the mute locally and picks the unmute toast.
            val mutedUntil = result.data?.nullableStr("muted_until")
            _state.update { current ->
                current.copy(
                    dmConversations = current.dmConversations.map { item ->
                        if (item.conversationId == convo.conversationId) item.copy(mutedUntil = mutedUntil) else item
                    },
                    activeDm = current.activeDm?.let { item ->
                        if (item.conversationId == convo.conversationId) item.copy(mutedUntil = mutedUntil) else item
                    },
                )
            }
            showToast(if (mutedUntil != null) "Bildirimler sessize alındı." else "Sessiz mod kaldırıldı.")
        } else {
            showToast(result.message.ifBlank { "İşlem yapılamadı." }, isError = true)
        }
    }
