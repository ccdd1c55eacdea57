/*
 * Handles the broadcast from a notification's inline reply action. It reads the typed text, builds
 * a JSON message for either a direct conversation or a channel, and posts it through BrivotorApi on
 * an IO coroutine. goAsync keeps the broadcast alive while that work runs. The original
 * notification id is then reused for a silent note: a short confirmation when the server took the
 * message, or a failure note that stays when nothing was posted.
 */
package com.brivotor.app.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput

import com.brivotor.app.R
import com.brivotor.app.network.BrivotorApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Handles the inline reply in a notification; the message is sent without bringing the app to the foreground.
 */
class BrivotorDirectReplyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A missing intent or any other action is ignored.
        if (intent == null || intent.action != "com.brivotor.app.ACTION_DIRECT_REPLY") return
        val results = RemoteInput.getResultsFromIntent(intent) ?: return
        // The text is trimmed, so a blank reply returns here, before goAsync, and nothing is sent.
        val text = results.getCharSequence("brivotor_direct_reply_text")?.toString()?.trim().orEmpty()
        if (text.isEmpty()) return

        val appCtx = context.applicationContext
        // Missing id extras default to 0, and a 0 id blocks both the send and the confirmation;
        // is_dm defaults to true.
        val notifId = intent.getIntExtra("notif_id", 0)
        val isDm = intent.getBooleanExtra("is_dm", true)
        val convoId = intent.getIntExtra("brivotor_convo_id", 0)
        val channelId = intent.getIntExtra("brivotor_channel_id", 0)

        // The pending result must be finished exactly once; the finally block below does this
        // whether the work succeeds or throws.
        val pendingResult = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            // Set only when the server accepted the message; with no token, no id for the flag or
            // a failed or thrown post it stays false.
            var sent = false
            try {
                val api = BrivotorApi(appCtx)
                val tok = api.token
                if (!tok.isNullOrBlank()) {
                    // The payload must match the flag. For example, isDm=true with convoId=42
                    // sends conversation_id 42, while isDm=true with only a channel id gives null
                    // and posts nothing.
                    val payload = if (isDm && convoId > 0) {
                        JSONObject()
                            .put("conversation_id", convoId)
                            .put("content", text)
                    } else if (!isDm && channelId > 0) {
                        JSONObject()
                            .put("channel_id", channelId)
                            .put("content", text)
                    } else {
                        null
                    }
                    payload?.let {
                        val path = if (isDm) "dm/messages.php" else "channels/messages.php"
                        sent = runCatching { api.post(path, it).success }.getOrDefault(false)
                    }
                }
                if (notifId > 0 && BrivotorNotificationHelper.canPostNotifications(appCtx)) {
                    runCatching {
                        // The note auto-cancels and is silent; a confirmation times out after
                        // 2500 ms, while a failure stays with the unsent text.
                        val n = NotificationCompat.Builder(appCtx, BrivotorNotificationHelper.CHANNEL_MESSAGES)
                            .setSmallIcon(R.drawable.ic_stat_brivotor_chat)
                            .setContentTitle(if (sent) "Yanıt gönderildi" else "Yanıt gönderilemedi")
                            .setContentText(text)
                            .setAutoCancel(true)
                            .setTimeoutAfter(if (sent) 2500 else 0)
                            .setSilent(true)
                            .build()
                        NotificationManagerCompat.from(appCtx).notify(notifId, n)
                    }
                }
            } catch (_: Throwable) {
            } finally {
                // finish has its own try, so an error there cannot escape the coroutine.
                try {
                    pendingResult.finish()
                } catch (_: Throwable) {}
            }
        }
    }
}
