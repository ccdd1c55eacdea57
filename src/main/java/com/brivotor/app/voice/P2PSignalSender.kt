/*
 * Routes one signaling message by call kind. DM calls use the supplied callback, keyed by call id.
 * Channel calls use the manager, keyed by channel id.
 */
package com.brivotor.app.voice

import org.json.JSONObject

/**
 * Forwards a P2P signaling message through the DM callback or, for a channel,
 * through the manager's onSendP2PSignal. Failures are ignored.
 */
internal class P2PSignalSender(
    private val isDm: Boolean,
    private val dmSignal: (suspend (callId: Int, toUserId: Int, sigType: String, sig: JSONObject) -> Unit)?,
    private val callId: Int,
    private val toUserId: Int,
    private val sigType: String,
    private val sigObj: JSONObject,
    private val chId: Int,
    private val manager: VoiceWebRtcManager
) {
    suspend fun run() {
        runCatching {
            if (isDm) {
                dmSignal?.invoke(callId, toUserId, sigType, sigObj)
            } else if (chId > 0) {
                manager.onSendP2PSignal(chId, toUserId, sigType, sigObj)
            }
        }
    }
}
