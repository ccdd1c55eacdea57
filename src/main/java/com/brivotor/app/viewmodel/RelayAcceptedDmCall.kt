/*
 * Forwards an accepted DM call's answer to relayDmCallSignal, as an "answer" signal of the call
 * to the other member.
 */
package com.brivotor.app.viewmodel

import org.json.JSONObject

internal suspend fun AppViewModel.relayAcceptedDmCall(ownId: Int, otherId: Int, callId: String, answer: JSONObject) {
    relayDmCallSignal(callId.toIntOrNull() ?: 0, otherId, "answer", answer)
}
