/*
 * Posts a new channel and, on success, reloads that server's channels and members, otherwise
 * showing the server's message or a fallback error.
 */
package com.brivotor.app.viewmodel

import org.json.JSONObject

internal suspend fun AppViewModel.createChannel(
    sid: Int,
    name: String,
    type: String,
    isPrivate: Boolean,
    isNsfw: Boolean,
    categoryId: Int?
) {
    // The name is trimmed, and NSFW is sent as 1 or 0, with rules channels always sent as 0.
    val body = JSONObject()
        .put("server_id", sid)
        .put("name", name.trim())
        .put("type", type)
        .put("is_private", isPrivate)
        .put("is_nsfw", if (isNsfw && type != "rules") 1 else 0)
    // A null, zero or negative category id leaves category_id out of the body.
    if (categoryId != null && categoryId > 0) {
        body.put("category_id", categoryId)
    }
    val res = api.post("servers/channels.php", body)
    if (res.success) {
        showToast("Kanal oluşturuldu.")
        loadChannelsAndMembers(sid)
    } else {
        showToast(res.message.ifBlank { "Kanal oluşturulamadı." }, true)
    }
}
