/*
 * Routes a direct-message event to the service's DM notifier along with its conversation id.
 */
package com.brivotor.app.notifications

import com.brivotor.app.model.numInt
import org.json.JSONObject

/** The conversation id is taken from the raw event first, otherwise from the message object. */
suspend fun BrivotorRealtimeService.relayDmMessage(mObj: JSONObject, raw: JSONObject) {
        // If neither object has the id, 0 is passed on.
        val cid = raw.numInt("conversation_id", mObj.numInt("conversation_id", 0))
        notifyDmMessageJson(mObj, cid)
}
