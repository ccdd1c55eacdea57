/*
 * Posts the speaking flag for a voice channel, swallowing any thrown failure and showing nothing.
 */
package com.brivotor.app.viewmodel

import org.json.JSONObject

/** Voice channel — broadcast the speaking state. */
suspend fun AppViewModel.sendVoiceState(
    vcId: Int,
    speaking: Boolean
) {
    runCatching {
        api.post(
            "voice/state.php",
            JSONObject()
                .put("channel_id", vcId)
                .put("speaking", speaking)
        )
    }
}
