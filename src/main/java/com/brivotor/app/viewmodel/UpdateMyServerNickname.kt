/*
 * Posts a trimmed per-server nickname and shows the server's message, or a default, as a toast. It
 * reloads the member list only when the call succeeds.
 */
package com.brivotor.app.viewmodel

import org.json.JSONObject

/** Server-specific nickname. If targetUserId > 0, it is sent for that user. */
suspend fun AppViewModel.updateMyServerNickname(
        sid: Int,

        nickname: String,

        targetUserId: Int,
) {
        val body =
                JSONObject().put("server_id", sid).put("nickname", nickname.trim()).apply {
                        // When targetUserId is zero or negative, no user_id is sent, so the
                        // request names no target user.
                        if (targetUserId > 0) put(
                                "user_id",
                                targetUserId,
                        )
                }
        val r =
                api.post(
                        "servers/nickname.php",
                        body,
                )
        showToast(
                r.message.ifBlank {
                        if (r.success) "Takma ad güncellendi." else "Takma ad güncellenemedi."
                },
                !r.success,
        )
        if (r.success) loadMembers(sid)
}
