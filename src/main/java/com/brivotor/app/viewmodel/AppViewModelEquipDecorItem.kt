/*
 * Saves one appearance field to the user's profile, then refreshes their own profile and the open
 * server's member list.
 */
package com.brivotor.app.viewmodel

import org.json.JSONObject

internal suspend fun AppViewModel.equipDecorItemRequest(fieldKey: String, itemId: String) {
        val body = JSONObject().put(fieldKey, if (itemId == "none") "none" else itemId)
        val r = api.post("users/profile.php", body)
        if (!r.success) {
            showToast(r.message.ifBlank { "Görünüm kaydedilemedi." }, true)
            return
        }
        refreshMeProfile()
        val sid = _state.value.activeServerId
        // An id of zero or below means no server is open.
        if (sid > 0) {
            loadMembers(sid)
        }
        showToast("Görünüm güncellendi!")
    }
