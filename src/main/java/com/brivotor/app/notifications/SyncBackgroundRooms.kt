/*
 * Registers the background socket for a user's realtime events. It resolves the user identity from
 * the API when it is missing, joins the user room and announces online status, then joins every
 * server room that the API lists.
 */
package com.brivotor.app.notifications

import com.brivotor.app.model.numInt
import com.brivotor.app.model.str
import io.socket.client.Socket
import org.json.JSONObject

suspend fun BrivotorRealtimeService.syncBackgroundRooms(socket: Socket) {
        // The lookup runs only when the id is unknown and a token exists. A successful lookup sets
        // myUserId above zero, so later calls skip it.
        if (myUserId <= 0 && hasValidToken()) {
            val me = api.get("users/me.php")
            // Accepts the user either nested under "user" or as the data object itself.
            val user = me.data?.optJSONObject("user") ?: me.data
            if (me.success && user != null) {
                myUserId = user.numInt("id", 0)
                myUsername = user.str("username", "")
                BrivotorNotificationHelper.saveUserSessionIdentity(applicationContext, myUserId, myUsername)
            }
        }
        // Emit failures are swallowed, so the server join below still runs.
        runCatching {
            if (myUserId > 0) {
                socket.emit("join_user_room", myUserId)
                socket.emit(
                    "user_online",
                    JSONObject().put("user_id", myUserId).put("status", "online")
                )
            }
        }
        val servers = api.get("servers/index.php")
        val arr = servers.data?.optJSONArray("servers")
        if (arr != null) {
            for (i in 0 until arr.length()) {
                // Non-object entries and entries without a positive id give 0 and are skipped.
                // Each join is guarded so that one failure does not stop the loop.
                val sid = arr.optJSONObject(i)?.let { it.numInt("id", 0) } ?: 0
                if (sid > 0) runCatching { socket.emit("join_server", sid) }
            }
        }
}
