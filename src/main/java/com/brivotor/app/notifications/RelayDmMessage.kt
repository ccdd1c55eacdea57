/*
 * Routes a direct-message event to the service's DM notifier along with its conversation id.
 */
package com.brivotor.app.notifications

import com.brivotor.app.model.numInt
import org.json.JSONObject

/** Sohbet kimliği önce ham olaydan, yoksa mesaj nesnesinden alınır. */
suspend fun BrivotorRealtimeService.relayDmMessage(mObj: JSONObject, raw: JSONObject) {
        // If neither object has the id, 0 is passed on.
        val cid = raw.numInt("conversation_id", mObj.numInt("conversation_id", 0))
        notifyDmMessageJson(mObj, cid)
}
