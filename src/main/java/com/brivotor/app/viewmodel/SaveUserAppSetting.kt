/*
 * Posts setting changes wrapped in a save_settings action; success is silent and failure shows a
 * toast.
 */
package com.brivotor.app.viewmodel

import org.json.JSONObject

suspend fun AppViewModel.saveUserAppSettingRequest(updates: Map<String, Any?>) {
    val payload = JSONObject()
    updates.forEach { (key, value) -> payload.put(key, value) }
    val response = api.post(
        "users/settings.php",
        JSONObject().put("action", "save_settings").put("settings", payload)
    )
    // Blank server messages fall back to fixed text.
    if (!response.success) showToast(response.message.ifBlank { "Ayar kaydedilemedi." }, true)
}
