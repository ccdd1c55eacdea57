/*
 * Routes a server message to the mention notifier. The server id comes from the raw event, else
 * the message, else 0.
 */
package com.brivotor.app.notifications

import com.brivotor.app.model.numInt
import org.json.JSONObject

suspend fun BrivotorRealtimeService.relayServerMention(mObj: JSONObject, raw: JSONObject) {
        val sid = numInt(raw, "server_id", numInt(mObj, "server_id", 0))
        notifyServerMessageIfMentionedJson(mObj, sid)
}
