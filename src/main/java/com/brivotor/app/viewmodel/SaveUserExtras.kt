/*
 * Saves the custom status emoji, status text and connections in one request, shows the outcome as
 * a toast, and reloads the user's own profile only after success.
 */
package com.brivotor.app.viewmodel

import com.brivotor.app.model.UserConnection
import org.json.JSONArray
import org.json.JSONObject

suspend fun AppViewModel.saveUserExtrasRequest(
    connections: List<UserConnection>,
    emoji: String,
    statusText: String
) {
    val cons = JSONArray()
    // Connections with blank values are left out of the array, and kept values are trimmed before
    // sending.
    connections.filter { it.value.isNotBlank() }.forEach { c ->
        cons.put(JSONObject().put("platform", c.platform).put("value", c.value.trim()))
    }
    val res = api.post("users/extras.php", JSONObject()
        .put("custom_status_emoji", emoji.trim())
        .put("custom_status_text", statusText.trim())
        .put("connections", cons))
    val msg = res.message.ifBlank { if (res.success) "Özel durum ve bağlantılar kaydedildi." else "Kaydedilemedi." }
    showToast(msg, !res.success)
        if (res.success) {
        refreshMeProfile()
    }
}
