/*
 * Forwards an accepted DM call's answer and ids unchanged to relayDmCallSignal.
 */
package com.brivotor.app.viewmodel

import org.json.JSONObject

internal suspend fun AppViewModel.relayAcceptedDmCall(ownId: Int, otherId: Int, callId: String, answer: JSONObject) {
    relayDmCallSignal(ownId, otherId, callId, answer)
}
