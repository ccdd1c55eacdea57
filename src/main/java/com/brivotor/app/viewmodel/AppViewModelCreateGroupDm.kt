/*
 * Creates a group DM, refreshes the conversation list and opens the new conversation.
 */
package com.brivotor.app.viewmodel

import com.brivotor.app.model.JsonParsers
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun AppViewModel.createGroupDmRequest(
    participantIds: List<Int>,
    title: String
) {
    val ids = JSONArray()
    participantIds.forEach { ids.put(it) }
    // The same id array is sent under two keys, and a blank title becomes a default name.
    val body = JSONObject()
        .put("action", "create")
        .put("title", title.trim().ifBlank { "Grup Sohbeti" })
        .put("participant_ids", ids)
        .put("user_ids", ids)
    val res = api.post("dm/groups.php", body)
    if (res.success && res.data != null) {
        // Falls back to parsing the data object itself when it has no nested conversation.
        val groupJson = res.data.optJSONObject("conversation") ?: res.data
        val conv = JsonParsers.parseDmConversation(groupJson)
        showToast("Grup sohbeti oluşturuldu!")
        loadDmConversations()
        openDmConversation(conv)
    } else {
        showToast(res.message.ifBlank { "Grup oluşturulamadı." }, true)
    }
}
