/*
 * Forwards a DM call signal unchanged to relayDmCallSignal; sdp may be null.
 */
package com.brivotor.app.viewmodel

import org.json.JSONObject

internal suspend fun AppViewModel.startDmCallSignal(
    callId: Int,
    toUserId: Int,
    type: String,
    sdp: JSONObject?
) {
    relayDmCallSignal(callId, toUserId, type, sdp)
}
