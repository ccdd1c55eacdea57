/*
 * Keeps a foreground service alive while the app is hidden so that incoming calls, direct
 * messages, server mentions and friend requests still raise notifications. The companion functions
 * send intents that `onStartCommand` handles: it settles the user's identity and the ongoing-call
 * or screen-share state, promotes the service to the foreground, re-arms a 45 s keepalive alarm,
 * and makes sure two polling loops and one Socket.IO connection are running. Socket events and the
 * HTTP polls both go through the same `handleIncomingCallJson`, `notifyDmMessageJson` and
 * `notifyServerMessageIfMentionedJson` handlers. Persisted DM and server cursor watermarks keep
 * the polls from re-notifying old messages. `cleanupAndStop` and `onDestroy` tear the service down
 * in reverse order.
 */
package com.brivotor.app.notifications

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.brivotor.app.model.boolVal
import com.brivotor.app.model.defaultUserAvatarUrl
import com.brivotor.app.model.nullableStr
import com.brivotor.app.model.numInt
import com.brivotor.app.model.resolveMediaUrl
import com.brivotor.app.model.str
import com.brivotor.app.network.BrivotorApi
import io.socket.client.IO
import io.socket.client.Socket
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Every entry point checks `hasValidToken()` first, so clearing the API token makes the loops exit
 * and stops the next start command.
 */
class BrivotorRealtimeService : Service() {

    companion object {
        const val ACTION_START_KEEPALIVE = "com.brivotor.app.ACTION_START_KEEPALIVE"
        const val ACTION_SET_ONGOING_CALL = "com.brivotor.app.ACTION_SET_ONGOING_CALL"
        const val ACTION_SET_MEDIA_PROJECTION = "com.brivotor.app.ACTION_SET_MEDIA_PROJECTION"
        const val ACTION_WAKEUP_SYNC = "com.brivotor.app.ACTION_WAKEUP_SYNC"
        const val ACTION_BG_KEEPALIVE = "com.brivotor.app.ACTION_BG_KEEPALIVE"
        const val ACTION_STOP_SERVICE = "com.brivotor.app.ACTION_STOP_SERVICE"

        /**
         * Holds the deferred of the most recent `setMediaProjectionActiveAndAwait` caller. Only
         * that caller is completed by `onStartCommand`, because a newer call overwrites the slot.
         * It is volatile because it is written from the caller's coroutine and read on the
         * service's main thread.
         */
        @Volatile
        private var mediaProjectionReadySignal: CompletableDeferred<Boolean>? = null

        /**
         * `inOngoingVoice` picks the action: null sends a plain keepalive start and a non-null
         * value sends a call-state update. Extras are added only when they carry a value, so a
         * call with `userId` 0 or a blank `username` leaves the service's remembered identity
         * untouched.
         */
        fun startOrUpdate(
            context: Context,
            userId: Int = 0,
            username: String = "",
            inOngoingVoice: Boolean? = null,
            ongoingTitle: String = "",
            ongoingSubtitle: String = ""
        ) {
            try {
                val appCtx = context.applicationContext
                val intent = Intent(appCtx, BrivotorRealtimeService::class.java).apply {
                    action = if (inOngoingVoice == null) ACTION_START_KEEPALIVE else ACTION_SET_ONGOING_CALL
                    if (userId > 0) putExtra("user_id", userId)
                    if (username.isNotBlank()) putExtra("username", username)
                    if (inOngoingVoice != null) {
                        putExtra("active", inOngoingVoice)
                        putExtra("title", ongoingTitle)
                        putExtra("subtitle", ongoingSubtitle)
                    }
                }
                // `startForegroundService` obliges the service to call `startForeground` soon
                // after, which `onStartCommand` does through `promoteForegroundSafely`. Any
                // failure here is swallowed, so callers get no error signal.
                ContextCompat.startForegroundService(appCtx, intent)
            } catch (_: Throwable) {}
        }

        /**
         * Sends `ACTION_WAKEUP_SYNC`. On top of the normal keepalive handling, that action
         * triggers an immediate socket check and one wakeful poll, but only while no activity is
         * visible.
         */
        fun triggerWakeupSync(context: Context) {
            try {
                val appCtx = context.applicationContext
                val intent = Intent(appCtx, BrivotorRealtimeService::class.java).apply {
                    action = ACTION_WAKEUP_SYNC
                }
                ContextCompat.startForegroundService(appCtx, intent)
            } catch (_: Throwable) {}
        }

        /**
         * Stops the service directly without passing through `onStartCommand`, so the keepalive
         * alarm is left as it is. Use `cancelKeepaliveAlarm` as well if the alarm should stop
         * firing.
         */
        fun stop(context: Context) {
            try {
                val appCtx = context.applicationContext
                appCtx.stopService(Intent(appCtx, BrivotorRealtimeService::class.java))
            } catch (_: Throwable) {}
        }

        /**
         * The alarm targets the boot/keepalive receiver, not this service. Because the request
         * code and intent match on every call and `FLAG_UPDATE_CURRENT` is used, the same
         * PendingIntent is reused, and each call replaces the previous alarm instead of adding
         * another one.
         */
        fun scheduleNextKeepaliveAlarm(context: Context, delayMs: Long = 45_000L) {
            try {
                val appCtx = context.applicationContext
                val am = appCtx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
                val intent = Intent(appCtx, BrivotorBootAndKeepaliveReceiver::class.java).apply {
                    action = ACTION_BG_KEEPALIVE
                }
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                val pi = PendingIntent.getBroadcast(appCtx, 91090, intent, flags)
                // `setAndAllowWhileIdle` with `ELAPSED_REALTIME_WAKEUP` lets the alarm fire during
                // Doze and wake the device. The delay has a floor of 1.5 s, so for example
                // `delayMs = 0` fires about 1,500 ms from now.
                am.setAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + delayMs.coerceAtLeast(1_500L),
                    pi
                )
            } catch (_: Throwable) {}
        }

        /**
         * Must build the exact same intent and request code as `scheduleNextKeepaliveAlarm`, or
         * the lookup will not find the existing PendingIntent.
         */
        fun cancelKeepaliveAlarm(context: Context) {
            try {
                val appCtx = context.applicationContext
                val am = appCtx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
                val intent = Intent(appCtx, BrivotorBootAndKeepaliveReceiver::class.java).apply {
                    action = ACTION_BG_KEEPALIVE
                }
                val flags = PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
                // `FLAG_NO_CREATE` returns null when no matching PendingIntent exists, so
                // cancelling when nothing is scheduled is a silent no-op.
                val pi = PendingIntent.getBroadcast(appCtx, 91090, intent, flags) ?: return
                am.cancel(pi)
                pi.cancel()
            } catch (_: Throwable) {}
        }

        /**
         * Returns the foreground-promotion result reported by `onStartCommand` for this request.
         * The signal is stored before the intent is sent, so the service cannot complete it before
         * it exists.
         */
        suspend fun setMediaProjectionActiveAndAwait(context: Context, active: Boolean): Boolean {
            return try {
                val signal = CompletableDeferred<Boolean>()
                mediaProjectionReadySignal = signal

                val appCtx = context.applicationContext
                val intent = Intent(appCtx, BrivotorRealtimeService::class.java).apply {
                    action = ACTION_SET_MEDIA_PROJECTION
                    putExtra("projection_active", active)
                }
                ContextCompat.startForegroundService(appCtx, intent)

                val ok = withTimeoutOrNull(2_500L) {
                    signal.await()
                }
                ok ?: true
            } catch (_: Throwable) {
                false
            }
        }
    }

    internal lateinit var api: BrivotorApi
    /**
     * Swallows every uncaught coroutine exception, so a failing network call inside a loop or
     * socket handler cannot crash the process. Such failures leave no trace.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, _ -> }
    /**
     * `SupervisorJob` keeps one failed child from cancelling the sibling loops. `Dispatchers.IO`
     * runs the blocking `api.get` calls off the main thread.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + exceptionHandler)
    /**
     * The two loop jobs are checked by `ensureBackgroundLoopsAndSocket` so that repeated start
     * commands never launch duplicate loops.
     */
    private var callPollJob: Job? = null
    private var msgPollJob: Job? = null
    internal var bgSocket: Socket? = null

    /**
     * These fields are volatile because they are written on the main thread by `onStartCommand`
     * and read from IO-thread coroutines and socket callbacks.
     */
    @Volatile internal var myUserId = 0
    @Volatile internal var myUsername = ""
    @Volatile internal var inOngoingVoice = false
    @Volatile private var isMediaProjectionActive = false
    @Volatile internal var ongoingTitle = ""
    @Volatile internal var ongoingSubtitle = ""
    /**
     * This is the call id whose incoming-call notification is currently shown, and 0 means none.
     * It stops the socket event and the 2.6 s poll from re-showing the same call.
     */
    @Volatile private var activeIncomingCallId = 0
    /**
     * Counts message polls so that friend requests are fetched only on every fourth one.
     */
    @Volatile private var friendReqPollCounter = 0
    @Volatile private var networkCallbackRegistered = false

    private val connectivityManager: ConnectivityManager? by lazy {
        runCatching { applicationContext.getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager }.getOrNull()
    }

    private val powerManager: PowerManager? by lazy {
        runCatching { applicationContext.getSystemService(POWER_SERVICE) as? PowerManager }.getOrNull()
    }

    /**
     * `onAvailable` runs on a connectivity callback thread whenever a network with internet
     * capability appears. The socket is rebuilt because the old connection may be tied to a
     * network that is gone, and a poll follows to catch up on anything missed.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            if (!hasValidToken()) return
            serviceScope.launch {
                connectBackgroundSocketIfNeeded(forceReconnect = true)
                runWakefulPollOnce()
            }
        }
    }

    /**
     * The saved identity is loaded before any intent arrives, so a sticky restart with a null
     * intent still knows the user.
     */
    override fun onCreate() {
        super.onCreate()
        api = BrivotorApi(applicationContext)
        myUserId = BrivotorNotificationHelper.getSavedUserId(applicationContext)
        myUsername = BrivotorNotificationHelper.getSavedUsername(applicationContext)
        BrivotorNotificationHelper.ensureChannels(applicationContext)
        registerNetworkCallbackSafely()
    }

    private fun registerNetworkCallbackSafely() {
        // The flag is set only after a successful registration, so a failed attempt can be retried
        // on a later call.
        if (networkCallbackRegistered) return
        try {
            val cm = connectivityManager ?: return
            cm.registerNetworkCallback(
                NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build(),
                networkCallback
            )
            networkCallbackRegistered = true
        } catch (_: Throwable) {}
    }

    private fun unregisterNetworkCallbackSafely() {
        if (!networkCallbackRegistered) return
        // The flag is cleared before unregistering, so a second call returns early even when the
        // first unregister threw.
        networkCallbackRegistered = false
        try {
            connectivityManager?.unregisterNetworkCallback(networkCallback)
        } catch (_: Throwable) {}
    }

    /**
     * This only checks that a token is present and non-blank. It does not check whether the server
     * accepts it.
     */
    internal fun hasValidToken(): Boolean = !api.token.isNullOrBlank()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, which a `START_STICKY` restart delivers, is treated as a plain keepalive.
        val action = intent?.action ?: ACTION_START_KEEPALIVE
        if (action == ACTION_STOP_SERVICE || !hasValidToken()) {
            // Stop requested or no session: cancel the alarm and shut down.
            cancelKeepaliveAlarm(applicationContext)
            cleanupAndStop()
            return START_NOT_STICKY
        }

        // Identity precedence is intent extras first, then the in-memory value, then the saved
        // value. A positive id is persisted so later cold starts can reuse it.
        val argsUserId = intent?.getIntExtra("user_id", 0) ?: 0
        if (argsUserId > 0) {
            myUserId = argsUserId
        }
        val argsUsername = intent?.getStringExtra("username").orEmpty()
        if (argsUsername.isNotBlank()) {
            myUsername = argsUsername
        }

        if (myUserId > 0) {
            BrivotorNotificationHelper.saveUserSessionIdentity(applicationContext, myUserId, myUsername)
        } else {
            myUserId = BrivotorNotificationHelper.getSavedUserId(applicationContext)
            myUsername = BrivotorNotificationHelper.getSavedUsername(applicationContext)
        }

        if (action == ACTION_SET_ONGOING_CALL) {
            inOngoingVoice = intent?.getBooleanExtra("active", false) ?: false
            ongoingTitle = intent?.getStringExtra("title").orEmpty()
            ongoingSubtitle = intent?.getStringExtra("subtitle").orEmpty()
            // When the call ends, the screen-share flag is cleared too, and the call notification
            // (id 91002) is cancelled. The next promotion then posts the silent keepalive
            // notification (id 91003) instead.
            if (!inOngoingVoice) {
                isMediaProjectionActive = false
                try {
                    NotificationManagerCompat.from(applicationContext).cancel(BrivotorNotificationHelper.ONGOING_CALL_NOTIF_ID)
                } catch (_: Throwable) {}
            }
        } else if (action == ACTION_SET_MEDIA_PROJECTION) {
            // Turning screen sharing on forces call mode and fills in a default title and subtitle
            // only where they are blank. That way the promotion below always includes the
            // media-projection type together with a visible call notification.
            isMediaProjectionActive = intent?.getBooleanExtra("projection_active", false) ?: false
            if (isMediaProjectionActive) {
                // En az ongoing voice bildirimi gorunur olsun.
                inOngoingVoice = true
                if (ongoingTitle.isBlank()) ongoingTitle = "Ekran Paylaşımı"
                if (ongoingSubtitle.isBlank()) ongoingSubtitle = "Ekranınız paylaşılıyor"
            }
        }

        // Promotion must happen on every start command because of the `startForegroundService`
        // contract, and it must also happen before the signal is completed so the waiting caller
        // sees the real outcome.
        val promoted = promoteForegroundSafely()
        if (action == ACTION_SET_MEDIA_PROJECTION) {
            // `complete` on an already-completed deferred has no effect, so a stray repeat of this
            // action cannot change a result that was already delivered.
            mediaProjectionReadySignal?.complete(promoted)
        }
        // If the service cannot be promoted, it stops itself instead of running as an unpromoted
        // started service. It returns `START_NOT_STICKY` so the system does not restart it.
        if (!promoted) {
            cleanupAndStop()
            return START_NOT_STICKY
        }

        // Set the next alarm
        scheduleNextKeepaliveAlarm(applicationContext, 45_000L)

        // Startup order matters here. Promotion and alarm re-arming come first, then the loops and
        // socket, then the optional immediate sync.
        ensureBackgroundLoopsAndSocket()

        // Wakeup sync: only while the app is not visible.
        if (action == ACTION_WAKEUP_SYNC && !BrivotorAppVisibility.isActivityVisible.get()) {
            serviceScope.launch {
                // The socket is forced to reconnect only when it is missing or disconnected. For
                // example, a connected socket gives `forceReconnect = false`, which returns early
                // in `connectBackgroundSocketIfNeeded`.
                connectBackgroundSocketIfNeeded(forceReconnect = !(bgSocket?.connected() ?: false))
                runWakefulPollOnce()
            }
        }

        // Ongoing call update snapshot'u
        if (inOngoingVoice) {
            // When the shared call state already has an avatar URL, the ongoing notification is
            // posted once more from a coroutine, with that picture loaded. `inOngoingVoice` is
            // re-checked inside because another command may have ended the call in the meantime.
            val avatarUrl = BrivotorOngoingCallBridge.state.value.avatarUrl
            if (!avatarUrl.isNullOrBlank()) {
                serviceScope.launch {
                    refreshOngoingCallNotification(avatarUrl)
                }
            }
        }

        return START_STICKY
    }

    /**
     * Returns `true` once any `startForeground` attempt succeeds and `false` if all of them fail.
     * The notification and its id depend on `inOngoingVoice`.
     */
    private fun promoteForegroundSafely(): Boolean {
        return try {
            val notification = if (inOngoingVoice) {
                BrivotorNotificationHelper.buildOngoingCallNotification(
                    applicationContext,
                    ongoingTitle.ifBlank { "Sesli Görüşme" },
                    ongoingSubtitle.ifBlank { "Bağlantı aktif" }
                )
            } else {
                BrivotorNotificationHelper.buildSilentRealtimeKeepaliveNotification(applicationContext)
            }

            val notifId =
                if (inOngoingVoice) BrivotorNotificationHelper.ONGOING_CALL_NOTIF_ID
                else 91003

            // The requested types are combined as bit flags. For example, on API 34 with a call
            // active, `RECORD_AUDIO` granted and screen sharing on, the mask is DATA_SYNC |
            // PHONE_CALL | MICROPHONE | MEDIA_PROJECTION. Below Q, 0 is passed and the type
            // argument plays no part.
            val types =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    var t = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                    if (inOngoingVoice && Build.VERSION.SDK_INT >= 34) {
                        t = t or ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
                    }
                    if (inOngoingVoice && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        val hasAudioPermission =
                            ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.RECORD_AUDIO) ==
                                PackageManager.PERMISSION_GRANTED
                        if (hasAudioPermission) {
                            t = t or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                        }
                    }
                    if (isMediaProjectionActive) {
                        t = t or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
                    }
                    t
                } else {
                    0
                }

            // The fallbacks go from the full mask, to a mask without PHONE_CALL, to DATA_SYNC
            // alone plus MEDIA_PROJECTION when sharing. Each step drops types the system may
            // reject for this app's state.
            try {
                ServiceCompat.startForeground(this, notifId, notification, types)
            } catch (err: Throwable) {
                // Below Q no type mask was involved, so a retry would fail the same way. The error
                // is rethrown and the outer catch returns `false`.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    throw err
                }

                val safeBase = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                val withMic =
                    if (inOngoingVoice && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        val hasAudioPermission =
                            ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.RECORD_AUDIO) ==
                                PackageManager.PERMISSION_GRANTED
                        if (hasAudioPermission) safeBase or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else safeBase
                    } else {
                        safeBase
                    }
                val withProjection =
                    if (isMediaProjectionActive) withMic or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION else withMic

                try {
                    ServiceCompat.startForeground(this, notifId, notification, withProjection)
                } catch (_: Throwable) {
                    // Last fallback: data sync only (together with projection if it is active)
                    val fallback =
                        if (isMediaProjectionActive) {
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC or
                                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
                        } else {
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                        }
                    // If this last attempt also throws, the outer catch makes the method return
                    // `false`, and `onStartCommand` then stops the service.
                    ServiceCompat.startForeground(this, notifId, notification, fallback)
                }
            }
            true
        } catch (_: Throwable) {
            false
        }
    }

    private fun ensureBackgroundLoopsAndSocket() {
        // A loop that has finished, for example after the token was cleared, counts as inactive
        // and is relaunched on the next start command.
        if (callPollJob == null || callPollJob?.isActive != true) {
            callPollJob = serviceScope.launch {
                // The user id is needed to skip the user's own calls and messages, so it is
                // fetched from the server when nothing is saved. The response may wrap the user in
                // a `user` object or return it at the top level.
                if (myUserId <= 0 && hasValidToken()) {
                    val me = api.get("users/me.php")
                    val user = me.data?.optJSONObject("user") ?: me.data
                    if (me.success && user != null) {
                        myUserId = user.numInt("id", 0)
                        myUsername = user.str("username", "")
                        BrivotorNotificationHelper.saveUserSessionIdentity(applicationContext, myUserId, myUsername)
                    }
                }
                // On first setup, if the cursor is zero, take a baseline once (prevents a flood of old messages).
                val hasDmCursor = BrivotorNotificationHelper.getDmCursorWatermark(applicationContext) > 0
                val hasServerCursor = BrivotorNotificationHelper.getServerCursorWatermark(applicationContext) > 0
                // The baseline runs while either watermark is 0. It records the server's current
                // maxima, so the first real poll only reports messages newer than this point.
                if (!hasDmCursor || !hasServerCursor) {
                    if (hasValidToken()) {
                        val baseline = api.get(
                            "realtime/poll.php?server_id=0&channel_id=0&conversation_id=0&last_channel_msg_id=0&last_dm_msg_id=0&last_server_msg_id=0"
                        )
                        val dmMax = baseline.data?.numInt("max_dm_msg_id", 0) ?: 0
                        val serverMax = baseline.data?.numInt("max_server_msg_id", 0) ?: 0
                        if (dmMax > 0) {
                            BrivotorNotificationHelper.updateDmCursorWatermark(applicationContext, dmMax)
                        }
                        if (serverMax > 0) {
                            BrivotorNotificationHelper.updateServerCursorWatermark(applicationContext, serverMax)
                        }
                    }
                }

                // The socket is connected once up front, regardless of visibility. After that, the
                // loop only re-checks it while the app is hidden.
                connectBackgroundSocketIfNeeded()

                // The call loop runs every 2.6 s and does work only while no activity is visible.
                // It exits when the coroutine is cancelled or the token disappears.
                while (isActive && hasValidToken()) {
                    // Run only while hidden
                    if (!BrivotorAppVisibility.isActivityVisible.get()) {
                        // Ensure socket stays on
                        connectBackgroundSocketIfNeeded(forceReconnect = false)
                        pollBackgroundIncomingCall()
                    }
                    delay(2_600)
                }
            }
        }

        if (msgPollJob == null || msgPollJob?.isActive != true) {
            // The message loop starts 1.5 s after the call loop, which gives the baseline in the
            // call loop a head start, and then runs every 4.2 s.
            msgPollJob = serviceScope.launch {
                delay(1_500)
                while (isActive && hasValidToken()) {
                    if (!BrivotorAppVisibility.isActivityVisible.get()) {
                        pollBackgroundMessagesAndRequests()
                    }
                    delay(4_200)
                }
            }
        }
    }

    /**
     * This is a single catch-up pass used after network changes and wakeup syncs. It refreshes
     * identity if needed, then polls calls and messages while holding a CPU wake lock.
     */
    internal suspend fun runWakefulPollOnce() {
        if (!hasValidToken()) return
        // The lock is not reference-counted and has a 7 s timeout, so one `release` frees it and a
        // hung request cannot keep the CPU awake past 7 s. If creating it fails, `wl` is null and
        // the poll still runs.
        val wl = runCatching {
            powerManager?.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "BrivoTor::BgSyncPoll"
            )?.also { it.setReferenceCounted(false); it.acquire(7_000) }
        }.getOrNull()
        try {
            if (myUserId <= 0) {
                val me = api.get("users/me.php")
                val user = me.data?.optJSONObject("user") ?: me.data
                if (me.success && user != null) {
                    myUserId = user.numInt("id", 0)
                    myUsername = user.str("username", "")
                    BrivotorNotificationHelper.saveUserSessionIdentity(applicationContext, myUserId, myUsername)
                }
            }
            pollBackgroundIncomingCall()
            pollBackgroundMessagesAndRequests()
        } catch (_: Throwable) {
            // sessiz fail
        } finally {
            try {
                // `isHeld` is checked first because the 7 s timeout may already have released the
                // lock.
                if (wl?.isHeld == true) wl.release()
            } catch (_: Throwable) {}
        }
    }

    /**
     * Has three outcomes: return when the socket is already connected and no reconnect is forced;
     * reuse an existing socket by calling `connect()` so its handlers are kept; or tear down and
     * build a new socket with the current token. Callers on different threads (the loops, a
     * wakeup sync, the network callback) take turns, so only one of them builds a socket.
     */
    @Synchronized
    internal fun connectBackgroundSocketIfNeeded(forceReconnect: Boolean = false) {
        val token = api.token ?: return
        if (!forceReconnect && bgSocket?.connected() == true) return

        try {
            if (!forceReconnect && bgSocket != null) {
                try { bgSocket?.connect() } catch (_: Throwable) {}
                return
            }

            // Removing the listeners before disconnecting keeps the replaced socket from firing
            // handlers that would act alongside the new one.
            bgSocket?.off()
            bgSocket?.disconnect()

            // The token is sent in the Socket.IO handshake auth. The client reconnects on its own,
            // with delays from 1.2 s up to 6 s, and gives up on a connection attempt after 8 s.
            val opts = IO.Options.builder()
                .setAuth(mapOf("token" to token))
                .setReconnection(true)
                .setReconnectionDelay(1_200)
                .setReconnectionDelayMax(6_000)
                .setTimeout(8_000)
                .build()

            val s = IO.socket("https://realtime.example:3001", opts)

            s.on(Socket.EVENT_CONNECT) {
                serviceScope.launch {
                    // The identity check skips stale sockets that connect after being replaced. On
                    // each connect (a reconnect too) the socket joins its rooms again, and an
                    // immediate call poll catches a call that rang while the socket was down.
                    if (bgSocket === s) syncBackgroundRooms(s)
                    if (bgSocket === s && !BrivotorAppVisibility.isActivityVisible.get()) {
                        pollBackgroundIncomingCall()
                    }
                }
            }

            // Socket handlers run on the client's event thread. Work that can block is moved onto
            // `serviceScope`, and when the app is visible the event is left alone.
            s.on("dm_incoming_call") { args ->
                if (BrivotorAppVisibility.isActivityVisible.get()) return@on
                val payload = args.firstOrNull() as? JSONObject ?: return@on
                serviceScope.launch {
                    handleIncomingCallJson(payload)
                }
            }

            // The end, decline and accept events all clear the tracked call and remove the
            // incoming-call notification. A later event for a new call id can then show again.
            s.on("dm_call_ended") {
                activeIncomingCallId = 0
                BrivotorNotificationHelper.cancelIncomingCallNotification(applicationContext)
            }

            s.on("dm_call_declined") {
                activeIncomingCallId = 0
                BrivotorNotificationHelper.cancelIncomingCallNotification(applicationContext)
            }

            s.on("dm_call_accepted") {
                activeIncomingCallId = 0
                BrivotorNotificationHelper.cancelIncomingCallNotification(applicationContext)
            }

            s.on("new_dm_message") { args ->
                if (BrivotorAppVisibility.isActivityVisible.get()) return@on
                val root = args.firstOrNull() as? JSONObject ?: return@on
                // The payload may wrap the message under `message` or be the message itself. The
                // outer `conversation_id` is only a fallback for the DM handler.
                val mObj = root.optJSONObject("message") ?: root
                serviceScope.launch {
                    notifyDmMessageJson(mObj, root.numInt("conversation_id", 0))
                }
            }

            s.on("new_message") { args ->
                if (BrivotorAppVisibility.isActivityVisible.get()) return@on
                val root = args.firstOrNull() as? JSONObject ?: return@on
                val mObj = root.optJSONObject("message") ?: root
                serviceScope.launch {
                    // The server id is taken from the message and falls back to the outer payload,
                    // then to 0. With 0, the per-server mention counter is skipped.
                    notifyServerMessageIfMentionedJson(mObj, mObj.numInt("server_id", root.numInt("server_id", 0)))
                }
            }

            s.connect()
            bgSocket = s
        } catch (_: Throwable) {
            // sessiz fail
        }
    }

    private suspend fun pollBackgroundIncomingCall() {
        // Only reads the current call state. When nothing is incoming, a notification that is
        // still shown is withdrawn, which covers calls that ended while socket events were missed.
        val sync = api.get("dm/call.php?action=sync&consume_signals=0")
        val data = sync.data ?: return
        val incoming = data.optJSONObject("incoming")
        if (incoming == null) {
            if (activeIncomingCallId != 0) {
                activeIncomingCallId = 0
                BrivotorNotificationHelper.cancelIncomingCallNotification(applicationContext)
            }
            return
        }
        handleIncomingCallJson(incoming)
    }

    /**
     * Shared by the socket event and the poll. The own-call check and the duplicate-id check make
     * the notification appear once per call id.
     */
    internal suspend fun handleIncomingCallJson(incObj: JSONObject) {
        val callId = incObj.numInt("call_id", 0)
        val convoId = incObj.numInt("conversation_id", 0)
        val isGroup = incObj.boolVal("is_group", false)
        val caller = incObj.optJSONObject("caller")
        val callerId = caller?.numInt("id", 0) ?: 0

        if (myUserId > 0 && callerId == myUserId) return
        // A missing or non-positive call id is ignored. The id is recorded before the notification
        // is built, so a concurrent duplicate arriving now is already filtered out.
        if (callId <= 0 || callId == activeIncomingCallId) return
        activeIncomingCallId = callId

        val callerName = caller?.str("display_name", caller.str("username", "Kullanıcı"))
            ?.ifBlank { "Kullanıcı" }
            ?: "Kullanıcı"
        val groupTitle = incObj.nullableStr("group_title")
        // Group calls with a title show both names, for example group title `G` and caller `C`
        // give `G (C)`. Otherwise only the caller's display name, username, or the default label
        // is shown.
        val title = if (isGroup && !groupTitle.isNullOrBlank()) "$groupTitle ($callerName)" else callerName

        val callerAvatar = when {
            isGroup && !incObj.nullableStr("group_avatar").isNullOrBlank() -> incObj.nullableStr("group_avatar")
            else -> caller?.nullableStr("avatar")
        }
        // The caller id is raised to at least 1, so a missing caller id (0) still gets a default
        // avatar URL, for id 1.
        val avatarUrl = resolveMediaUrl(callerAvatar, defaultUserAvatarUrl(callerId.coerceAtLeast(1)))

        BrivotorNotificationHelper.showIncomingCallNotification(
            applicationContext,
            callId = callId,
            conversationId = convoId,
            callerId = callerId,
            isGroup = isGroup,
            title = title,
            avatarUrl = avatarUrl
        )
    }

    /**
     * Asks the server only for messages above the stored cursors. It advances the cursors to the
     * reported maxima, then notifies per message.
     */
    private suspend fun pollBackgroundMessagesAndRequests() {
        val dmCursor = BrivotorNotificationHelper.getDmCursorWatermark(applicationContext)
        val serverCursor = BrivotorNotificationHelper.getServerCursorWatermark(applicationContext)
        val realtime = api.get(
            "realtime/poll.php?server_id=0&channel_id=0&conversation_id=0&last_channel_msg_id=0&last_dm_msg_id=$dmCursor&last_server_msg_id=$serverCursor"
        )
        val d = realtime.data ?: return

        val maxDm = d.numInt("max_dm_msg_id", 0)
        // The cursors only move forward. A smaller or missing maximum leaves the stored value as
        // it is.
        if (maxDm > dmCursor) {
            BrivotorNotificationHelper.updateDmCursorWatermark(applicationContext, maxDm)
        }
        val maxServer = d.numInt("max_server_msg_id", 0)
        if (maxServer > serverCursor) {
            BrivotorNotificationHelper.updateServerCursorWatermark(applicationContext, maxServer)
        }

        val dmArr = d.optJSONArray("dm_messages")
        // Messages are skipped while the cursor read at the start was 0. Without a baseline the
        // array could hold old history, and the cursor update above sets the baseline for the next
        // pass.
        if (dmArr != null && dmCursor > 0) {
            for (i in 0 until dmArr.length()) {
                val m = dmArr.optJSONObject(i) ?: continue
                notifyDmMessageJson(m, fallbackConvoId = m.numInt("conversation_id", 0))
            }
        }

        val srvArr = d.optJSONArray("recent_messages")
        if (srvArr != null && serverCursor > 0) {
            for (i in 0 until srvArr.length()) {
                val m = srvArr.optJSONObject(i) ?: continue
                notifyServerMessageIfMentionedJson(m, serverId = m.numInt("server_id", 0))
            }
        }

        // The counter is shared by the loop and wakeful polls. With only the 4.2 s loop running,
        // requests are fetched about every 16.8 s.
        friendReqPollCounter++
        if (friendReqPollCounter < 4) return
        friendReqPollCounter = 0

        val friends = api.get("friends/index.php")
        val friendsData = friends.data
        // Both the `incoming_requests` and the `incoming` array names are accepted. If neither is
        // present, or the request failed, nothing is shown.
        val incomingReq = friendsData?.optJSONArray("incoming_requests")
            ?: friendsData?.optJSONArray("incoming")
            ?: return
        for (i in 0 until incomingReq.length()) {
            val r = incomingReq.optJSONObject(i) ?: continue
            // The requester id comes from `id` and falls back to `user_id`. Entries without a
            // positive id, or naming the user themselves, are skipped.
            val requesterId = r.numInt("id", r.numInt("user_id", 0))
            if (requesterId <= 0 || requesterId == myUserId) continue
            val requesterName = r.str("display_name", r.str("username", "Bir kullanıcı"))
            val avatarUrl = resolveMediaUrl(r.nullableStr("avatar"), defaultUserAvatarUrl(requesterId))
            BrivotorNotificationHelper.showFriendRequestNotification(
                applicationContext,
                requesterId = requesterId,
                requesterName = requesterName,
                avatarUrl = avatarUrl
            )
        }
    }

    /**
     * Handles both socket and polled DMs. Own messages and messages without a sender are ignored
     * before any cursor or notification change.
     */
    internal suspend fun notifyDmMessageJson(mObj: JSONObject, fallbackConvoId: Int) {
        val messageId = mObj.numInt("id", 0)
        val senderId = mObj.numInt("sender_id", mObj.numInt("user_id", 0))
        if (senderId <= 0 || (myUserId > 0 && senderId == myUserId)) return

        if (messageId > 0) {
            // The DM watermark is updated from every accepted message id, so the next poll's
            // `last_dm_msg_id` reflects messages that came in over the socket too.
            BrivotorNotificationHelper.updateDmCursorWatermark(applicationContext, messageId)
        }

        val convoId = mObj.numInt("conversation_id", fallbackConvoId)
        val senderName = mObj.str("display_name", mObj.str("sender_display_name", mObj.str("username", "Kullanıcı")))
        val content = mObj.str("content", "")
        val avatar = mObj.nullableStr("avatar") ?: mObj.nullableStr("sender_avatar")
        val avatarUrl = resolveMediaUrl(avatar, defaultUserAvatarUrl(senderId))
        val chatTitle = mObj.nullableStr("group_title") ?: mObj.nullableStr("conversation_title")
        BrivotorNotificationHelper.showMessageNotification(
            context = applicationContext,
            messageKey = "dm_${if (messageId > 0) messageId else content.hashCode()}",
            isDm = true,
            conversationId = convoId,
            senderId = senderId,
            senderName = senderName,
            chatTitle = chatTitle,
            content = content,
            avatarUrl = avatarUrl
        )
    }

    /**
     * Every message from another user advances the server watermark. Only mentions or replies to
     * the user go on to update the mention counter and post a notification.
     */
    internal suspend fun notifyServerMessageIfMentionedJson(mObj: JSONObject, serverId: Int) {
        val messageId = mObj.numInt("id", 0)
        val authorId = mObj.numInt("user_id", mObj.numInt("sender_id", 0))
        if (authorId <= 0 || (myUserId > 0 && authorId == myUserId)) return

        if (messageId > 0) {
            BrivotorNotificationHelper.updateServerCursorWatermark(applicationContext, messageId)
        }

        val content = mObj.str("content", "")
        val isReplyToMe = isReplyToUser(mObj.numInt("reply_user_id", 0), mObj.str("reply_author_username", ""), myUserId, myUsername)
        val mentioned = mentionsUser(content, myUserId, myUsername)

        if (!(mentioned || isReplyToMe)) return

        if (serverId > 0) {
            try {
                val prefs = applicationContext.getSharedPreferences("brivotor_read_state_prefs", Context.MODE_PRIVATE)
                val dedupeKey = "bg_srv_mention_msg_$messageId"
                // The per-message flag makes the per-server mention count go up once per message,
                // even when both the socket and the poll deliver it, on different threads at once:
                // the check and the increment are one step. Messages without an id always add to
                // the count.
                synchronized(prefs) {
                    if (messageId > 0 && prefs.getBoolean(dedupeKey, false)) {
                        // the counter was already increased for this message
                    } else {
                        val key = "srv_mentions_$serverId"
                        val current = prefs.getInt(key, 0)
                        val updated = prefs.edit().putInt(key, current + 1)
                        if (messageId > 0) updated.putBoolean(dedupeKey, true)
                        updated.apply()
                    }
                }
            } catch (_: Throwable) {}
        }

        val cid = mObj.numInt("channel_id", 0)
        val senderName = mObj.str("display_name", mObj.str("username", "Üye"))
        val channelName = mObj.str("channel_name", "")
        val titleBase = "#" + channelName.ifBlank { "kanal" }
        val avatar = mObj.nullableStr("avatar")
        val avatarUrl = resolveMediaUrl(avatar, defaultUserAvatarUrl(authorId))
        // The arrow prefix marks notifications caused only by a reply. A message that also
        // mentions the user gets the plain channel title.
        val chatTitle = if (isReplyToMe && !mentioned) "↩ $titleBase" else titleBase

        BrivotorNotificationHelper.showMessageNotification(
            context = applicationContext,
            messageKey = "ch_${if (messageId > 0) messageId else content.hashCode()}",
            isDm = false,
            serverId = serverId,
            channelId = cid,
            senderId = authorId,
            senderName = senderName,
            chatTitle = chatTitle,
            content = content,
            avatarUrl = avatarUrl
        )
    }

    /**
     * Stops this service's work and its foreground notification. The network callback stays
     * registered until `onDestroy` unregisters it.
     */
    private fun cleanupAndStop() {
        try { callPollJob?.cancel() } catch (_: Throwable) {}
        try { msgPollJob?.cancel() } catch (_: Throwable) {}
        try { bgSocket?.disconnect() } catch (_: Throwable) {}
        bgSocket = null
        try {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        } catch (_: Throwable) {}
        try {
            stopSelf()
        } catch (_: Throwable) {}
    }

    /**
     * When the task is swiped away, the alarm is set to fire in 2 s instead of the usual 45 s, as
     * long as a token exists.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        // When the app is killed by a swipe, set an alarm at once — it revives 2 s later
        if (hasValidToken()) {
            scheduleNextKeepaliveAlarm(applicationContext, delayMs = 2_000L)
        }
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        unregisterNetworkCallbackSafely()
        // The listeners are removed before disconnecting, and then the scope is cancelled. This
        // ends the loops and any handler coroutines still running, so none can touch the service
        // after it is destroyed.
        try { bgSocket?.off() } catch (_: Throwable) {}
        try { bgSocket?.disconnect() } catch (_: Throwable) {}
        bgSocket = null
        try { serviceScope.cancel() } catch (_: Throwable) {}
        super.onDestroy()
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}

/** A reply to one of the user's messages: the replied user's id, or their username in any case. */
internal fun isReplyToUser(repliedUserId: Int, repliedUsername: String, myUserId: Int, myUsername: String): Boolean =
    (myUserId > 0 && repliedUserId == myUserId) ||
    (myUsername.isNotBlank() && repliedUsername.equals(myUsername, ignoreCase = true))

/**
 * For example, with `myUserId` 7, content `hi <@7>` counts as a mention. `@name` is matched
 * case-insensitively, while `@everyone` and `@here` are case-sensitive.
 */
internal fun mentionsUser(content: String, myUserId: Int, myUsername: String): Boolean =
    (myUserId > 0 && content.contains("<@$myUserId>")) ||
    (myUsername.isNotBlank() && content.contains("@$myUsername", ignoreCase = true)) ||
    content.contains("@everyone") ||
    content.contains("@here")
