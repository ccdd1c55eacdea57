/*
 * Forwards a DM call signal unchanged to relayDmCallSignal; signal may be null.
 */
package com.brivotor.app.viewmodel

import org.json.JSONObject

internal suspend fun AppViewModel.sendDmCallSignal(
    callId: Int,
    toUserId: Int,
    type: String,
    signal: JSONObject?
) {
    relayDmCallSignal(callId, toUserId, type, signal)
}
