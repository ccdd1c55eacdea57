/*
 * Starts a channel voice session. After a short pause it turns on communication audio, fetches the
 * token, stores the ICE server list on the manager, and chooses SFU or P2P. Generation and
 * active-session checks follow both suspension points, so a session that was replaced or ended
 * meanwhile does nothing further. The SFU path sends the mute, deafen, permission and
 * audio-processing settings to the engine in a single start_sfu command.
 */
package com.brivotor.app.voice

import com.brivotor.app.model.VoiceParticipant
import com.brivotor.app.model.str
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

/**
 * Waits 220 ms, fetches the voice token and then either starts the SFU session in the
 * engine or falls back to P2P.
 */
internal class SfuSessionStarter(
    private val gen: Int,
    private val manager: VoiceWebRtcManager,
    private val channelId: Int,
    private val selfUserId: Int,
    private val initialParticipants: List<VoiceParticipant>
) {
    suspend fun run() {
        delay(220)
        if (gen != manager.generation.get() || !manager.isActiveSession.get()) return

        // Enable communication audio before the token is fetched.
        manager.configureCommunicationAudio(true)

        val data = runCatching {
            manager.onFetchVoiceToken(channelId) as? JSONObject
        }.getOrNull()
        if (gen != manager.generation.get() || !manager.isActiveSession.get()) return

        // An empty or absent ice_servers list is replaced by one public STUN entry, and the result
        // is kept on the manager.
        val iceServers = data?.optJSONArray("ice_servers")?.takeIf { it.length() > 0 }
            ?: JSONArray().put(JSONObject().put("urls", JSONArray().put("stun:stun.l.google.com:19302")))
        manager.latestIceServersJson = iceServers
        // A missing reply yields p2p, but a reply with no transport key defaults to sfu, so in
        // that case the choice depends on the URL and the token.
        val transport = data?.let { it.str("transport", "sfu") } ?: "p2p"
        val sfuUrlRaw = data?.let { it.str("sfu_url", "") } ?: ""
        val sfuUrl = manager.normalizeWsUrl(sfuUrlRaw)
        val token = data?.let { it.str("voice_token", "") } ?: ""
        val sfuFeatures = data?.optJSONObject("sfu_features") ?: JSONObject().apply {
            put("video", true)
            put("camera", true)
        }
        // All three conditions must hold. For example, transport sfu with a blank voice_token goes
        // to P2P with the participants passed at construction.
        if (transport == "sfu" && sfuUrl.isNotBlank() && token.isNotBlank()) {
            manager.currentTransport = "sfu"
            val payload = JSONObject()
                .put("cmd", "start_sfu")
                .put("gen", gen)
                .put("channelId", channelId)
                .put("selfUserId", selfUserId)
                .put("sfuUrl", sfuUrl)
                .put("voiceToken", token)
                .put("iceServers", iceServers)
                .put("features", sfuFeatures)
                .put("muted", manager.isMuted)
                .put("deafened", manager.isDeafened)
                .put("hasMicPerm", manager.hasRecordAudioPermission())
                .put("echoCancellation", manager.echoCancellationPref)
                .put("noiseSuppression", manager.noiseSuppressionPref)
                .put("autoGainControl", manager.autoGainControlPref)
            manager.sendEngineCommand(payload)
        } else {
            manager.startP2PFallbackInternal(gen, initialParticipants)
        }
    }
}
