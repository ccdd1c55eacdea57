/*
 * Hosts the app's single Compose screen and turns incoming intents into pending navigation for it.
 * onCreate installs a process-wide uncaught-exception handler, sets up Coil's global image loader
 * and edge-to-edge bars, then parses the launching intent before calling setContent. A Pricoin ref
 * or an invite code goes into one of two Compose state fields, which BrivotorNativeRoot reads and
 * clears through callbacks. Notification extras become events sent through BrivotorAppVisibility.
 * onNewIntent repeats the same parsing for later intents, and onStart/onStop flag visibility, with
 * onStop also scheduling keepalive work when a saved user id exists.
 */
package com.brivotor.app

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.Coil
import coil.ImageLoader
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.decode.SvgDecoder
import coil.decode.VideoFrameDecoder
import com.brivotor.app.notifications.BrivotorAppVisibility
import com.brivotor.app.notifications.BrivotorNotificationHelper
import com.brivotor.app.notifications.BrivotorRealtimeService
import com.brivotor.app.ui.theme.BrivotorTheme
import com.brivotor.app.viewmodel.AppViewModel
import com.brivotor.shared.BrivotorAndroidBridgeHolder

class MainActivity : ComponentActivity() {

    /**
     * Held as Compose state so that a value set later from onNewIntent recomposes the root with
     * the new link; null means nothing is pending.
     */
    private var pendingDeepLinkInvite: String? by mutableStateOf(null)
    private var pendingDeepLinkPricoinRef: String? by mutableStateOf(null)

    companion object {
        // Lives in the companion, so it outlasts individual activity instances in the process and
        // the handler is not wrapped again when the activity is recreated.
        @Volatile private var crashShieldInstalled = false
        private fun installCrashShield() {
            if (crashShieldInstalled) return
            crashShieldInstalled = true
            // The earlier handler is kept so main-thread crashes still reach it.
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                val isMainThread = thread === Looper.getMainLooper()?.thread
                Log.e("BrivoTorCrashShield", "Uncaught on thread=${thread.name} main=$isMainThread", throwable)
                // Only main-thread exceptions are passed on to the earlier handler; those from any
                // other thread are logged and go no further, so the process keeps running.
                if (isMainThread) {
                    previous?.uncaughtException(thread, throwable)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Installed before super.onCreate so the rest of creation is already covered.
        installCrashShield()
        super.onCreate(savedInstanceState)
        BrivotorAndroidBridgeHolder.appContext = applicationContext
        try {
            // Any failure while building or installing the loader is swallowed, and startup
            // continues with whatever loader Coil already has.
            val loader = ImageLoader.Builder(applicationContext)
                .allowHardware(false)
                .allowRgb565(true)
                .components {
                    add(SvgDecoder.Factory())
                    add(VideoFrameDecoder.Factory())
                    // The ImageDecoder-based decoder needs API 28 (P); older devices use
                    // GifDecoder for animated images instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        add(ImageDecoderDecoder.Factory())
                    } else {
                        add(GifDecoder.Factory())
                    }
                }
                .crossfade(true)
                .build()
            Coil.setImageLoader(loader)
        } catch (_: Throwable) {
        }
        try {
            // Failures here are swallowed and the system bars keep their default styling.
            enableEdgeToEdge(
                statusBarStyle = SystemBarStyle.dark(Color.parseColor("")),
                navigationBarStyle = SystemBarStyle.dark(Color.parseColor("")),
            )
        } catch (_: Throwable) {
        }
        // If the Intent came in with a Pricoin ref token
        val refToken = extractPricoinRefFromIntent(intent)
        // A ref token takes precedence: the invite parser runs only when no ref was found, so one
        // intent sets at most one of the two pending links.
        if (refToken != null) {
            pendingDeepLinkPricoinRef = refToken
        } else {
            extractInviteFromIntent(intent)?.let { pendingDeepLinkInvite = it }
        }
        // Dispatches notification deep links (cold start)
        dispatchNotificationIntent(intent)
        setContent {
            val viewModel: AppViewModel = viewModel()
            val state by viewModel.state.collectAsState()
            // The settings map is read untyped; a missing key or a non-String value falls back to
            // "default".
            val themeVariant = (state.userSettingsMap["theme_variant"] as? String) ?: "default"
            val context = this@MainActivity

            val notificationPermissionLauncher = rememberLauncherForActivityResult(
                contract = ActivityResultContracts.RequestPermission(),
                onResult = {},
            )
            // Remembered so the flag given to authEffect keeps its value across recompositions;
            // the launcher's result is ignored.
            val notificationPermissionRequested = remember { mutableStateOf(false) }
            // Restarts each time authStage changes.
            LaunchedEffect(state.authStage) {
                authEffect(
                    context = context,
                    state = state,
                    notificationPermissionRequested = notificationPermissionRequested,
                    notificationPermissionLauncher = notificationPermissionLauncher,
                )
            }

            // Binds the voice manager to this activity while the composition lives and clears the
            // binding with null when it is disposed.
            DisposableEffect(viewModel) {
                viewModel.voiceManager.bindActivity(context)
                onDispose {
                    viewModel.voiceManager.bindActivity(null)
                }
            }

            BrivotorTheme(themeVariant) {
                // A consumed link is also taken off the intent, so a recreated activity (a
                // rotation) does not read it again.
                BrivotorNativeRoot(
                    viewModel,
                    pendingDeepLinkInvite,
                    { pendingDeepLinkInvite = null; intent.data = null },
                    pendingDeepLinkPricoinRef,
                    { pendingDeepLinkPricoinRef = null; intent.data = null },
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        BrivotorAppVisibility.isActivityVisible.set(true)
    }

    override fun onStop() {
        BrivotorAppVisibility.isActivityVisible.set(false)
        // Pre-schedule keepalive when going to the background.
        if (BrivotorNotificationHelper.getSavedUserId(applicationContext) > 0) {
            BrivotorRealtimeService.scheduleNextKeepaliveAlarm(applicationContext, 30_000L)
            BrivotorRealtimeService.triggerWakeupSync(applicationContext)
        }
        // super.onStop is called only after the visibility flag and keepalive work are done.
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's intent so later reads of `intent`, including the clearing of
        // intent.data in the consume callbacks, act on this newest intent.
        setIntent(intent)
        val refToken = extractPricoinRefFromIntent(intent)
        if (refToken != null) {
            pendingDeepLinkPricoinRef = refToken
        } else {
            extractInviteFromIntent(intent)?.let { pendingDeepLinkInvite = it }
        }
        dispatchNotificationIntent(intent)
    }

    /**
     * Dispatches the extras of the PendingIntent sent by the notifications.
     * Turns the data into typed events and emits them via
     * `BrivotorAppVisibility.emit`.
     */
    private fun dispatchNotificationIntent(incoming: Intent?) {
        val intent = incoming ?: return
        // Intents without the nav-type extra stop here, including ones already dispatched.
        val navType = intent.getStringExtra("brivotor_nav_type") ?: return
        // Consume the extra so it is not processed again.
        intent.removeExtra("brivotor_nav_type")
        // Unknown nav types match no branch and are ignored.
        when (navType) {
            "accept_dm_call" -> {
                // Missing int extras read as 0, and missing strings become empty through orEmpty.
                val callId = intent.getIntExtra("brivotor_call_id", 0)
                val convoId = intent.getIntExtra("brivotor_convo_id", 0)
                val callerId = intent.getIntExtra("brivotor_caller_id", 0)
                val isGroup = intent.getBooleanExtra("brivotor_is_group", false)
                val callerName = intent.getStringExtra("brivotor_caller_name").orEmpty()
                val avatarUrl = intent.getStringExtra("brivotor_avatar_url").orEmpty()
                // Accepting from the notification closes the persistent notification.
                BrivotorNotificationHelper.cancelIncomingCallNotification(applicationContext)
                // The microphone permission is requested if missing, but AcceptCall is emitted
                // right away without waiting for the answer; request code 4401, and any failure
                // from requestPermissions is caught by runCatching.
                if (ContextCompat.checkSelfPermission(
                        this,
                        android.Manifest.permission.RECORD_AUDIO,
                    ) != android.content.pm.PackageManager.PERMISSION_GRANTED
                ) {
                    runCatching {
                        requestPermissions(arrayOf(android.Manifest.permission.RECORD_AUDIO), 4401)
                    }
                }
                BrivotorAppVisibility.emit(
                    BrivotorAppVisibility.ActionEvent.AcceptCall(
                        callId,
                        convoId,
                        callerId,
                        isGroup,
                        callerName,
                        avatarUrl,
                    ),
                )
            }
            "open_ongoing_call" -> {
                BrivotorAppVisibility.emit(BrivotorAppVisibility.ActionEvent.OpenOngoingCallStage)
            }
            "open_dm" -> {
                // The sender id is read from the same caller-id extra used by call notifications.
                val convoId = intent.getIntExtra("brivotor_convo_id", 0)
                val senderId = intent.getIntExtra("brivotor_caller_id", 0)
                BrivotorAppVisibility.emit(
                    BrivotorAppVisibility.ActionEvent.OpenDmConversation(convoId, senderId),
                )
            }
            "open_channel" -> {
                val serverId = intent.getIntExtra("brivotor_server_id", 0)
                val channelId = intent.getIntExtra("brivotor_channel_id", 0)
                BrivotorAppVisibility.emit(
                    BrivotorAppVisibility.ActionEvent.OpenServerChannel(serverId, channelId),
                )
            }
            "open_friends" -> {
                BrivotorAppVisibility.emit(BrivotorAppVisibility.ActionEvent.OpenFriendsRequests)
            }
        }
    }

    /** Extracts a Pricoin ref token from the `ref` query parameter, brivotor://pricoin/invite/{token} or a /pricoin/invite/{token} path. */
    private fun extractPricoinRefFromIntent(intent: Intent?): String? {
        return try {
            val data = intent?.data ?: return null
            data.getQueryParameter("ref")?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
            
            val scheme = data.scheme?.lowercase().orEmpty()
            val host = data.host?.lowercase().orEmpty()
            val path = data.path.orEmpty()
            val extracted = when {
                scheme == "brivotor" && host == "pricoin" -> path.removePrefix("/invite/").substringBefore('/')
                path.startsWith("/pricoin/invite/", ignoreCase = true) -> path.substringAfter("/pricoin/invite/").substringBefore("/")
                else -> ""
            }
            // Blank results and "index.php" become null, and any exception during parsing also
            // gives null.
            extracted.trim().takeUnless { it.isBlank() || it.equals("index.php", ignoreCase = true) }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Extracts the invite code from an incoming Intent, from:
     *  - the `code` parameter
     *  - /invite/{code} paths
     *  - brivotor://invite/{code}
     */
    private fun extractInviteFromIntent(intent: Intent?): String? {
        return try {
            val data = intent?.data ?: return null
            val path = data.path.orEmpty()
            // Paths under /pricoin/ are refused first, so a Pricoin link is never read as an
            // invite even when it carries a `code` parameter.
            if (path.startsWith("/pricoin/", ignoreCase = true)) return null
            // A non-empty `code` query parameter, trimmed, is returned before any path parsing.
            data.getQueryParameter("code")?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
            val scheme = data.scheme?.lowercase().orEmpty()
            val host = data.host?.lowercase().orEmpty()
            val raw =
                when {
                    scheme == "brivotor" && (host == "invite" || host == "gg") -> path.drop(1).substringBefore('/')
                    path.startsWith("/invite/", ignoreCase = true) -> path.substringAfter("/invite/").substringBefore("/")
                    path.startsWith("", ignoreCase = true) -> path.substringAfter("").substringBefore("/")
                    else -> ""
                }
            // Same filtering as the Pricoin parser: blank or "index.php" becomes null, as does any
            // exception.
            raw.trim().takeUnless { it.isBlank() || it.equals("index.php", ignoreCase = true) }
        } catch (_: Throwable) {
            null
        }
    }
}
