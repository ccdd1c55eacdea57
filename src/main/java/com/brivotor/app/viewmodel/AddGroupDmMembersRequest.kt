/*
 * Adds each user to a group DM with one request apiece, showing a toast for each server error,
 * then refreshes group details and the conversation list once if any add succeeded.
 */
package com.brivotor.app.viewmodel

import org.json.JSONObject

internal suspend fun AppViewModel.addGroupDmMembersRequest(userIds: List<Int>, conversationId: Int) {
    var changed = false
    userIds.forEach { userId ->
        val response = api.post(
            endpoint = "dm/groups.php",
            body = JSONObject()
                .put("action", "add_member")
                .put("conversation_id", conversationId)
                .put("user_id", userId)
        )
        if (response.success) {
            changed = true
        } else if (response.message.isNotBlank()) {
            showToast(response.message, isError = true)
        }
    }
    // One success is enough; if every add fails, no refresh runs.
    if (changed) {
        showToast("Üye gruba eklendi.")
        loadGroupDmDetails(conversationId)
        loadDmConversations()
    }
}
