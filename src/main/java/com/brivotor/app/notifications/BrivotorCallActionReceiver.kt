/*
 * Handles the notification buttons for voice calls: mute, deafen, hang up and decline. Mute and
 * deafen only emit events through BrivotorAppVisibility. Hang up and decline first clear the local
 * call state, the notification and the ringtone, and emit an event for the app. They then use
 * goAsync to keep the receiver alive while a background coroutine posts to dm/call.php with the
 * stored token.
 */
package com.brivotor.app.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import com.brivotor.app.network.BrivotorApi
import com.brivotor.app.voice.BrivotorSoundEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

class BrivotorCallActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // Broadcasts without an intent or an action are ignored, and unknown actions fall through
        // the when with no effect.
        intent ?: return
        val action = intent.action ?: return
        val appCtx = context.applicationContext
        when (action) {
            "com.brivotor.app.ACTION_TOGGLE_MUTE" -> BrivotorAppVisibility.emit(BrivotorAppVisibility.ActionEvent.ToggleOngoingMute)
            "com.brivotor.app.ACTION_TOGGLE_DEAFEN" -> BrivotorAppVisibility.emit(BrivotorAppVisibility.ActionEvent.ToggleOngoingDeafen)
            "com.brivotor.app.ACTION_HANGUP_CALL" -> {
                BrivotorOngoingCallBridge.update(false)
                BrivotorNotificationHelper.cancelIncomingCallNotification(appCtx)
                runCatching {
                    // The ongoing voice call notification
                    NotificationManagerCompat.from(appCtx)
                        .cancel(BrivotorNotificationHelper.ONGOING_CALL_NOTIF_ID)
                }
                BrivotorSoundEngine.stopCallRing()
                BrivotorAppVisibility.emit(BrivotorAppVisibility.ActionEvent.HangupOngoingVoice)
                // goAsync lets the server request outlive onReceive, and pending.finish in finally
                // always ends the broadcast, even when the request throws.
                val pending = goAsync()
                CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                    try {
                        val api = BrivotorApi(appCtx)
                        // Posts only with a non-blank token; a null token throws at !!, which the
                        // empty catch swallows along with network errors.
                        if (!api.token?.isBlank()!!) {
                            // Sends leave_all with no call id, so the hangup needs no knowledge of
                            // which call is active.
                            api.post("dm/call.php", JSONObject().put("action", "leave_all"))
                        }
                    } catch (_: Throwable) {
                    } finally {
                        runCatching { pending.finish() }
                    }
                }
            }
            "com.brivotor.app.ACTION_DECLINE_CALL" -> {
                // Missing extras default to 0, and that 0 is sent to the server unchanged as
                // call_id and conversation_id.
                val callId = intent.getIntExtra("brivotor_call_id", 0)
                val convId = intent.getIntExtra("brivotor_convo_id", 0)
                BrivotorNotificationHelper.cancelIncomingCallNotification(appCtx)
                BrivotorSoundEngine.stopCallRing()
                BrivotorAppVisibility.emit(BrivotorAppVisibility.ActionEvent.DeclineCall(callId, convId))
                val pending = goAsync()
                CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                    try {
                        val api = BrivotorApi(appCtx)
                        if (!api.token?.isBlank()!!) {
                            api.post(
                                "dm/call.php",
                                JSONObject()
                                    .put("action", "decline")
                                    .put("call_id", callId)
                                    .put("conversation_id", convId)
                            )
                        }
                    } catch (_: Throwable) {
                    } finally {
                        runCatching { pending.finish() }
                    }
                }
            }
        }
    }
}
