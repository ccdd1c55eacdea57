/*
 * Posts the voice channel id with screen sharing off, then empties lastVoiceStateJson and calls
 * syncVoiceStatesNow, so the refresh runs even when the post failed.
 */
package com.brivotor.app.viewmodel

import org.json.JSONObject

internal suspend fun AppViewModel.stopScreenShareRequest(vcId: Int) {
    // Report the voice state to the server; failures are ignored.
    try {
        api.post(
            "voice/state.php", JSONObject()
                .put("channel_id", vcId)
                .put("screen_sharing", false)
        )
    } catch (_: Throwable) {
    }
    lastVoiceStateJson = "" // force immediate refresh
    syncVoiceStatesNow()
}
