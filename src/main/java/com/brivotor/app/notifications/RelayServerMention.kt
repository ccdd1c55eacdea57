/*
 * Routes a server message to the mention notifier. The server id comes from the raw event, else
 * the message, else 0.
 */
package com.brivotor.app.notifications

import com.brivotor.app.model.numInt
import org.json.JSONObject

suspend fun BrivotorRealtimeService.relayServerMention(mObj: JSONObject, raw: JSONObject) {
        val sid = raw.numInt("server_id", mObj.numInt("server_id", 0))
        notifyServerMessageIfMentionedJson(mObj, sid)
}
