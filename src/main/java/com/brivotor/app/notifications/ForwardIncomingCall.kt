/*
 * Hands a raw incoming-call event straight to the service's incoming-call handler.
 */
package com.brivotor.app.notifications

import org.json.JSONObject

suspend fun BrivotorRealtimeService.forwardIncomingCall(raw: JSONObject) {
        handleIncomingCallJson(raw)
}
