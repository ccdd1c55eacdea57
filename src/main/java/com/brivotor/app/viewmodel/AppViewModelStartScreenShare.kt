/*
 * Flags screen sharing for a voice channel, ignoring request failures, then always forces a
 * voice-state resync.
 */
package com.brivotor.app.viewmodel

import org.json.JSONObject

internal suspend fun AppViewModel.startScreenShareRequest(vcId: Int) {
    runCatching {
        api.post("voice/state.php", JSONObject().put("channel_id", vcId).put("screen_sharing", true))
    }
    lastVoiceStateJson = ""
    syncVoiceStatesNow()
}
