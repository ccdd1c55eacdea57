/*
 * Sends a set-default-channel request for one server and reports the result.
 */
package com.brivotor.app.viewmodel

import org.json.JSONObject

internal suspend fun AppViewModel.setDefaultChannelRequest(sid: Int, channelId: Int) {
    val body = JSONObject()
        .put("action", "set_default")
        .put("server_id", sid)
        .put("channel_id", channelId)
    val result = api.post("servers/channels.php", body)
    // Blank server messages fall back to local text; the second argument flags failures.
    showToast(result.message.ifBlank { if (result.success) "Varsayılan kanal güncellendi." else "İşlem başarısız." }, !result.success)
    if (result.success) loadChannelsAndMembers(sid)
}
