/*
 * Fetches a voice token for the channel and drops the reply if the session generation changed or
 * the session ended while waiting. Otherwise it sends the engine a reconnect_sfu command with the
 * normalized SFU URL and the token, or gives the latest participant snapshot to the P2P fallback.
 */
package com.brivotor.app.voice

import com.brivotor.app.model.str
import org.json.JSONObject

/**
 * Fetches a fresh SFU voice token and forwards a reconnect_sfu command to the engine.
 * Falls back to P2P when the SFU URL or the token is missing.
 */
internal class FreshSfuTokenRequest(
    private val manager: VoiceWebRtcManager,
    private val channelId: Int,
    private val gen: Int
) {
    suspend fun run() {
        val data = runCatching {
            manager.onFetchVoiceToken(channelId) as? JSONObject
        }.getOrNull()
        // This check runs after the suspending fetch, so a late reply never reaches a newer
        // session.
        if (gen != manager.generation.get() || !manager.isActiveSession.get()) return
        val sfuUrlRaw = data?.let { it.str("sfu_url", "") } ?: ""
        val sfuUrl = manager.normalizeWsUrl(sfuUrlRaw)
        val token = data?.let { it.str("voice_token", "") } ?: ""
        if (sfuUrl.isBlank() || token.isBlank()) {
            manager.startP2PFallbackInternal(gen, manager.latestParticipantsSnapshot)
            return
        }
        val payload = JSONObject()
            .put("cmd", "reconnect_sfu")
            .put("gen", gen)
            .put("channelId", channelId)
            .put("sfuUrl", sfuUrl)
            .put("voiceToken", token)
        manager.sendEngineCommand(payload)
    }
}
