/*
 * Posts a new server event and reports the outcome in a toast, reloading that server's events on
 * success.
 */
package com.brivotor.app.viewmodel

import org.json.JSONObject
import kotlin.text.trim

internal suspend fun AppViewModel.createServerEventAction(sid: Int, title: String, description: String, startTime: String, channelId: Int?) {
        val body = JSONObject()
            .put("action", "create")
            .put("server_id", sid)
            .put("title", title.trim())
            .put("description", description.trim())
            .put("start_time", startTime.trim())
            .put("location_type", if (channelId != null && channelId > 0) "voice" else "external")
        if (channelId != null && channelId > 0) body.put("channel_id", channelId)
        val res = api.post("servers/events.php", body)
        // The server's message takes priority, and the toast is flagged as an error whenever the
        // request failed.
        showToast(res.message.ifBlank { if (res.success) "Etkinlik oluşturuldu!" else "Etkinlik oluşturulamadı." }, !res.success)
        if (res.success) loadServerEvents(sid)
    }
