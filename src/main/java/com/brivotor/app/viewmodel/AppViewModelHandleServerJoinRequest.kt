/*
 * Posts an action on a server join request and, on success, reloads that server's join requests,
 * members and server list.
 */
package com.brivotor.app.viewmodel

import org.json.JSONObject

internal suspend fun AppViewModel.handleServerJoinRequest(sid: Int, action: String, targetUserId: Int) {
        val body = JSONObject().put("server_id", sid).put("action", action)
        // A target of zero or below leaves user_id out of the request.
        if (targetUserId > 0) {
            body.put("user_id", targetUserId)
        }
        val r = api.post("servers/join_requests.php", body)
        val msg = r.message.ifBlank { if (r.success) "Katılım isteği güncellendi." else "İşlem başarısız." }
        showToast(msg, !r.success)
        if (r.success) {
            loadServerJoinRequests(sid)
            loadMembers(sid)
            loadServers(sid)
        }
    }
