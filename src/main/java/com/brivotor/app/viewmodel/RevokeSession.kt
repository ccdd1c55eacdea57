/*
 * Ends either one session or every other session, shows the server's message or a fallback toast,
 * and refreshes the active-session list only on success.
 */
package com.brivotor.app.viewmodel

import org.json.JSONObject

internal suspend fun AppViewModel.revokeSessionRequest(
    revokeAllOthers: Boolean,
    sessionId: Int,
) {
    val payload = if (revokeAllOthers) {
        JSONObject().put("action", "revoke_others")
    } else {
        // The same id is sent under both "session_id" and "id".
        JSONObject()
            .put("action", "revoke")
            .put("session_id", sessionId)
            .put("id", sessionId)
    }
    val res = api.post("users/sessions.php", payload)
    showToast(
        res.message.ifBlank {
            if (res.success) "Oturum sonlandırıldı." else "İşlem başarısız."
        },
        !res.success,
    )
    if (res.success) {
        loadActiveSessions()
    }
}
