/*
 * Sends a friend action, shows the server's message or a fallback, and reloads the friend list on
 * success.
 */
package com.brivotor.app.viewmodel

import org.json.JSONObject

internal suspend fun AppViewModel.friendActionRequest(action: String, username: String, userId: Int, requestId: Int) {
        val body = JSONObject().put("action", action)
        // Each identifier is sent only when set, so blank names and ids of zero or below are left
        // out.
        if (username.isNotBlank()) {
            body.put("username", username.trim())
        }
        if (userId > 0) {
            body.put("user_id", userId)
        }
        if (requestId > 0) {
            body.put("request_id", requestId)
        }
        val response = api.post("friends/request.php", body)
        val msg = response.message.ifBlank {
            if (response.success) "İşlem tamamlandı." else "İşlem yapılamadı."
        }
        showToast(msg, !response.success)
        if (response.success) {
            loadFriends()
        }
    }
