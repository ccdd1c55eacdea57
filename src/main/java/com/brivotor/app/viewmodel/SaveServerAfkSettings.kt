/*
 * Saves a server's AFK channel and timeout, then on success updates local state and reloads
 * channels and members.
 */
package com.brivotor.app.viewmodel

import kotlinx.coroutines.flow.update
import org.json.JSONObject

internal suspend fun AppViewModel.saveServerAfkSettings(
    sid: Int,
    afkChannelId: Int?,
    afkTimeout: Int,
) {
    val res = api.post(
        "servers/afk.php",
        JSONObject()
            .put("server_id", sid)
            .put("afk_channel_id", if (afkChannelId != null && afkChannelId > 0) afkChannelId else JSONObject.NULL)
            .put("afk_timeout", afkTimeout)
    )
    showToast(
        res.message.ifBlank {
            if (res.success) "AFK odası ayarları kaydedildi!" else "AFK ayarları kaydedilemedi."
        },
        !res.success,
    )
    if (res.success) {
        // The local value uses 0 for "no channel": null gives 0, 7 gives 7.
        val savedAfk = afkChannelId?.takeIf { it > 0 } ?: 0
        _state.update { prev ->
            prev.copy(
                serverAfkChannelId = savedAfk,
                serverAfkTimeout = afkTimeout,
                channels = prev.channels.map { ch ->
                    if (ch.serverId == sid && ch.type == "voice") {
                        // Only voice channels of server sid are changed, and only the one whose id
                        // equals savedAfk is flagged, so the old AFK channel is cleared in the
                        // same pass.
                        ch.copy(isAfk = ch.id == savedAfk)
                    } else {
                        ch
                    }
                },
            )
        }
        // The reload runs after the local update, so the new AFK flags show before the server data
        // returns.
        loadChannelsAndMembers(sid)
    }
}
