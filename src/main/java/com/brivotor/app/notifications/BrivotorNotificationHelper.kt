/*
 * Builds and posts every notification the app shows: incoming calls, the ongoing call, the silent
 * keepalive of the realtime service, messages with an inline reply, and friend requests. It also
 * keeps the small state the background sync rests on in shared preferences: the signed-in user's
 * id and name, and the DM and server cursor watermarks. Taps open MainActivity with a
 * `brivotor_nav_type` extra that MainActivity.dispatchNotificationIntent turns into an action
 * event (a tap on the ongoing call opens BrivotorCallPopupActivity, whose "Aç" does that); the
 * call buttons go to BrivotorCallActionReceiver and the reply to
 * BrivotorDirectReplyReceiver.
 */
package com.brivotor.app.notifications

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.util.LruCache
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat
import com.brivotor.app.MainActivity
import com.brivotor.app.R
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object BrivotorNotificationHelper {
    private const val PREFS = "brivotor_notification_prefs"

    internal const val CHANNEL_MESSAGES = "brivotor_messages_v2"
    private const val CHANNEL_CALLS = "brivotor_calls"
    private const val CHANNEL_ONGOING = "brivotor_ongoing_call"
    private const val CHANNEL_KEEPALIVE = "brivotor_keepalive"
    private const val CHANNEL_FRIENDS = "brivotor_friends"

    /** The ongoing call (91002) and keepalive (91003) ids are the ones the service promotes with. */
    private const val INCOMING_CALL_NOTIF_ID = 91001
    internal const val ONGOING_CALL_NOTIF_ID = 91002

    private const val IMMUTABLE = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    /**
     * Keys already posted in this process. The socket and the poll often deliver the same message,
     * so the second delivery finds its key here and posts nothing. The oldest keys are dropped past
     * 500.
     */
    private val postedMessageKeys = LinkedHashSet<String>()
    /** Requesters already notified; the service re-reads the pending requests every few polls. */
    private val notifiedRequesterIds = HashSet<Int>()

    private val avatarCache = LruCache<String, Bitmap>(24)
    private val avatarHttp by lazy {
        OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build()
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun saveUserSessionIdentity(context: Context, userId: Int, username: String) {
        prefs(context).edit().putInt("saved_user_id", userId).putString("saved_username", username).apply()
    }

    fun getSavedUserId(context: Context): Int = prefs(context).getInt("saved_user_id", 0)

    fun getSavedUsername(context: Context): String = prefs(context).getString("saved_username", "").orEmpty()

    fun getDmCursorWatermark(context: Context): Int = prefs(context).getInt("dm_cursor_watermark", 0)

    fun getServerCursorWatermark(context: Context): Int = prefs(context).getInt("server_cursor_watermark", 0)

    /** Called with every message id, so a smaller id than the stored one leaves it unchanged. */
    fun updateDmCursorWatermark(context: Context, messageId: Int) = raiseWatermark(context, "dm_cursor_watermark", messageId)

    fun updateServerCursorWatermark(context: Context, messageId: Int) = raiseWatermark(context, "server_cursor_watermark", messageId)

    private fun raiseWatermark(context: Context, key: String, value: Int) {
        synchronized(this) {
            val p = prefs(context)
            if (value > p.getInt(key, 0)) p.edit().putInt(key, value).apply()
        }
    }

    /** Creating an existing channel again changes nothing, so every poster calls this first. */
    fun ensureChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            val nm = NotificationManagerCompat.from(context)
            fun channel(id: String, importance: Int, name: String, more: NotificationChannelCompat.Builder.() -> Unit = {}) =
                nm.createNotificationChannel(NotificationChannelCompat.Builder(id, importance).setName(name).apply(more).build())
            channel(CHANNEL_MESSAGES, NotificationManagerCompat.IMPORTANCE_HIGH, "Mesajlar")
            channel(CHANNEL_CALLS, NotificationManagerCompat.IMPORTANCE_HIGH, "Gelen aramalar") {
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
            }
            channel(CHANNEL_ONGOING, NotificationManagerCompat.IMPORTANCE_LOW, "Devam eden görüşme")
            channel(CHANNEL_KEEPALIVE, NotificationManagerCompat.IMPORTANCE_MIN, "Arka plan bağlantısı") { setShowBadge(false) }
            channel(CHANNEL_FRIENDS, NotificationManagerCompat.IMPORTANCE_DEFAULT, "Arkadaşlık istekleri")
        } catch (_: Throwable) {}
    }

    /** From API 33 the runtime permission is needed too; below it only the app switch counts. */
    fun canPostNotifications(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return false
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /** MainActivity is singleTask, so a tap reaches a running app through onNewIntent. */
    private fun mainActivityIntent(context: Context, navType: String? = null): Intent =
        Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (navType != null) putExtra("brivotor_nav_type", navType)
        }

    /**
     * Fetches the picture once off the main thread and keeps it for the notifications' large icon.
     * A blank URL or a failed fetch leaves the cache as it is.
     */
    suspend fun preloadAvatarForNotification(url: String) {
        if (url.isBlank() || avatarCache.get(url) != null) return
        withContext(Dispatchers.IO) {
            runCatching {
                avatarHttp.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                    val bmp = if (resp.isSuccessful) resp.body?.byteStream()?.let { BitmapFactory.decodeStream(it) } else null
                    if (bmp != null) avatarCache.put(url, bmp)
                }
            }
        }
    }

    private fun cachedAvatar(url: String?): Bitmap? = if (url.isNullOrBlank()) null else avatarCache.get(url)

    /**
     * Answer opens MainActivity with `accept_dm_call`; decline goes to the call action receiver. The
     * full-screen intent only opens the app, so a locked phone shows the call without accepting it.
     * The notification rings (insistent) until it is cancelled.
     */
    suspend fun showIncomingCallNotification(
        context: Context,
        callId: Int,
        conversationId: Int,
        callerId: Int,
        isGroup: Boolean,
        title: String,
        avatarUrl: String,
    ) {
        if (!canPostNotifications(context)) return
        ensureChannels(context)
        preloadAvatarForNotification(avatarUrl)
        val answer = mainActivityIntent(context, "accept_dm_call")
            .putExtra("brivotor_call_id", callId)
            .putExtra("brivotor_convo_id", conversationId)
            .putExtra("brivotor_caller_id", callerId)
            .putExtra("brivotor_is_group", isGroup)
            .putExtra("brivotor_caller_name", title)
            .putExtra("brivotor_avatar_url", avatarUrl)
        val decline = Intent(context, BrivotorCallActionReceiver::class.java)
            .setAction("com.brivotor.app.ACTION_DECLINE_CALL")
            .putExtra("brivotor_call_id", callId)
            .putExtra("brivotor_convo_id", conversationId)
        // The answer and full-screen intents differ only in extras, so they need their own codes.
        val answerPi = PendingIntent.getActivity(context, 91011, answer, IMMUTABLE)
        val openPi = PendingIntent.getActivity(context, 91012, mainActivityIntent(context), IMMUTABLE)
        val declinePi = PendingIntent.getBroadcast(context, 91013, decline, IMMUTABLE)
        val n = NotificationCompat.Builder(context, CHANNEL_CALLS)
            .setSmallIcon(R.drawable.ic_stat_brivotor_call)
            .setContentTitle(title)
            .setContentText(if (isGroup) "Gelen grup araması" else "Gelen sesli arama")
            .setLargeIcon(cachedAvatar(avatarUrl))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setContentIntent(openPi)
            .setFullScreenIntent(openPi, true)
            .addAction(R.drawable.ic_stat_brivotor_call_end, "Reddet", declinePi)
            .addAction(R.drawable.ic_stat_brivotor_call, "Yanıtla", answerPi)
            .build()
        n.flags = n.flags or Notification.FLAG_INSISTENT
        runCatching { NotificationManagerCompat.from(context).notify(INCOMING_CALL_NOTIF_ID, n) }
    }

    fun cancelIncomingCallNotification(context: Context) {
        runCatching { NotificationManagerCompat.from(context).cancel(INCOMING_CALL_NOTIF_ID) }
    }

    /**
     * The service posts this as its foreground notification (id 91002). The large icon is the
     * call's avatar from BrivotorOngoingCallBridge once preloadAvatarForNotification has cached it.
     */
    fun buildOngoingCallNotification(context: Context, title: String, subtitle: String): Notification {
        ensureChannels(context)
        // A tap shows the call popup (its controls, and the way back to the stage).
        val popup = Intent(context, BrivotorCallPopupActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("title", title).putExtra("subtitle", subtitle)
        val openPi = PendingIntent.getActivity(context, ONGOING_CALL_NOTIF_ID, popup, IMMUTABLE)
        fun callAction(name: String) = PendingIntent.getBroadcast(
            context,
            ONGOING_CALL_NOTIF_ID,
            Intent(context, BrivotorCallActionReceiver::class.java).setAction("com.brivotor.app.ACTION_$name"),
            IMMUTABLE
        )
        return NotificationCompat.Builder(context, CHANNEL_ONGOING)
            .setSmallIcon(R.drawable.ic_stat_brivotor_call)
            .setContentTitle(title)
            .setContentText(subtitle)
            .setLargeIcon(cachedAvatar(BrivotorOngoingCallBridge.state.value.avatarUrl))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openPi)
            .addAction(R.drawable.ic_stat_brivotor_call, "Mikrofon", callAction("TOGGLE_MUTE"))
            .addAction(R.drawable.ic_stat_brivotor_call, "Kulaklık", callAction("TOGGLE_DEAFEN"))
            .addAction(R.drawable.ic_stat_brivotor_call_end, "Aramayı Bitir", callAction("HANGUP_CALL"))
            .build()
    }

    /** The service's foreground notification (id 91003) while no call is active. */
    fun buildSilentRealtimeKeepaliveNotification(context: Context): Notification {
        ensureChannels(context)
        return NotificationCompat.Builder(context, CHANNEL_KEEPALIVE)
            .setSmallIcon(R.drawable.ic_stat_brivotor_logo)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText("Yeni mesajlar ve aramalar için bağlı")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setSilent(true)
            .setShowWhen(false)
            .setContentIntent(PendingIntent.getActivity(context, 91003, mainActivityIntent(context), IMMUTABLE))
            .build()
    }

    /**
     * Posts one notification per message key. A DM opens the conversation (the sender goes in the
     * caller key), a channel message opens the channel; both carry an inline reply whose extras
     * BrivotorDirectReplyReceiver reads. The notification id is positive because the receiver only
     * confirms on a positive id.
     */
    suspend fun showMessageNotification(
        context: Context,
        messageKey: String,
        isDm: Boolean,
        conversationId: Int = 0,
        serverId: Int = 0,
        channelId: Int = 0,
        senderId: Int,
        senderName: String,
        chatTitle: String?,
        content: String,
        avatarUrl: String,
    ) {
        if (!canPostNotifications(context)) return
        val isNew = synchronized(postedMessageKeys) {
            postedMessageKeys.add(messageKey).also {
                if (postedMessageKeys.size > 500) postedMessageKeys.remove(postedMessageKeys.first())
            }
        }
        if (!isNew) return
        ensureChannels(context)
        preloadAvatarForNotification(avatarUrl)
        val notifId = messageKey.hashCode() and 0x7fffffff
        val open = if (isDm) {
            mainActivityIntent(context, "open_dm")
                .putExtra("brivotor_convo_id", conversationId)
                .putExtra("brivotor_caller_id", senderId)
        } else {
            mainActivityIntent(context, "open_channel")
                .putExtra("brivotor_server_id", serverId)
                .putExtra("brivotor_channel_id", channelId)
        }
        val reply = Intent(context, BrivotorDirectReplyReceiver::class.java)
            .setAction("com.brivotor.app.ACTION_DIRECT_REPLY")
            .putExtra("notif_id", notifId)
            .putExtra("is_dm", isDm)
            .putExtra("brivotor_convo_id", conversationId)
            .putExtra("brivotor_channel_id", channelId)
        // The reply intent must stay mutable so the system can add the typed text to it.
        val replyPi = PendingIntent.getBroadcast(
            context, notifId, reply, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
        val replyAction = NotificationCompat.Action.Builder(R.drawable.ic_stat_brivotor_chat, "Yanıtla", replyPi)
            .addRemoteInput(RemoteInput.Builder("brivotor_direct_reply_text").setLabel("Yanıt yaz").build())
            .build()
        // A titled chat (a group, a channel) names the sender in the text instead of the title.
        val n = NotificationCompat.Builder(context, CHANNEL_MESSAGES)
            .setSmallIcon(R.drawable.ic_stat_brivotor_chat)
            .setContentTitle(if (chatTitle.isNullOrBlank()) senderName else chatTitle)
            .setContentText(if (chatTitle.isNullOrBlank()) content else "$senderName: $content")
            .setLargeIcon(cachedAvatar(avatarUrl))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, notifId, open, IMMUTABLE))
            .addAction(replyAction)
            .build()
        runCatching { NotificationManagerCompat.from(context).notify(notifId, n) }
    }

    /** Posts once per requester in this process; a tap opens the friend requests. */
    suspend fun showFriendRequestNotification(
        context: Context,
        requesterId: Int,
        requesterName: String,
        avatarUrl: String,
    ) {
        if (!canPostNotifications(context)) return
        if (!synchronized(notifiedRequesterIds) { notifiedRequesterIds.add(requesterId) }) return
        ensureChannels(context)
        preloadAvatarForNotification(avatarUrl)
        val notifId = "friend_$requesterId".hashCode() and 0x7fffffff
        val n = NotificationCompat.Builder(context, CHANNEL_FRIENDS)
            .setSmallIcon(R.drawable.ic_stat_brivotor_logo)
            .setContentTitle("Arkadaşlık isteği")
            .setContentText("$requesterName sana arkadaşlık isteği gönderdi")
            .setLargeIcon(cachedAvatar(avatarUrl))
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(context, notifId, mainActivityIntent(context, "open_friends"), IMMUTABLE)
            )
            .build()
        runCatching { NotificationManagerCompat.from(context).notify(notifId, n) }
    }
}
