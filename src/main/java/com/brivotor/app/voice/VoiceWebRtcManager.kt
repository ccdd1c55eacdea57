/*
 * Runs voice and video for the view model. It is bound to the visible activity, which voice needs
 * for permission prompts and screen capture.
 *
 * The media run inside a WebView page, the engine (window.BrivotorMobileRtc in ENGINE_PAGE), which
 * this class drives with JSON commands ({cmd, gen, ...}; see sendEngineCommand) and which answers
 * through the JS bridge registered as BRIDGE_NAME. Each session (a voice channel, or a DM call)
 * has its own generation; work started for an older generation stops at its next check. The
 * state the app shows (mute, deafen, speaker, camera, screen share, participants) is kept here
 * and holds without the page; commands sent before the page is ready wait for it.
 */
package com.brivotor.app.voice

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.brivotor.app.model.VoiceParticipant
import com.brivotor.app.notifications.BrivotorRealtimeService
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class VoiceWebRtcManager(val appContext: Context) {
    private var activityRef: WeakReference<Activity>? = null

    /** The activity in front, or null once it is gone; held weakly so it is never leaked. */
    fun bindActivity(activity: Activity?) {
        activityRef = activity?.let { WeakReference(it) }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SilentExceptionHandler(CoroutineExceptionHandler))
    private val mainHandler = Handler(Looper.getMainLooper())
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    // --- Session ---

    /** Raised by every start and stop; a reply or callback of another generation is dropped. */
    val generation = AtomicInteger(0)
    val isActiveSession = AtomicBoolean(false)
    /** "sfu" or "p2p" once the session chose its path; "" before. */
    @Volatile var currentTransport: String = ""
    @Volatile var latestIceServersJson: JSONArray = JSONArray()
    @Volatile var latestParticipantsSnapshot: List<VoiceParticipant> = emptyList()
        private set
    @Volatile private var channelId = 0
    @Volatile private var selfUserId = 0
    @Volatile private var dmCallId = 0
    @Volatile private var dmSignal: (suspend (callId: Int, toUserId: Int, sigType: String, sig: JSONObject) -> Unit)? = null

    /** Set by the view model: the voice token reply (a JSONObject) for a channel, or null. */
    var onFetchVoiceToken: suspend (Int) -> Any? = { null }
    /** Set by the view model: relays a channel signal (channel id, to user, type, signal) to the other member. */
    var onSendP2PSignal: suspend (Int, Int, String, JSONObject) -> Unit = { _, _, _, _ -> }
    /** Set by the view model: the engine heard the user start or stop speaking. */
    var onSpeakingChanged: (Boolean) -> Unit = {}

    @Volatile var isMuted = false
        private set
    @Volatile var isDeafened = false
        private set
    var echoCancellationPref = true
    var noiseSuppressionPref = true
    var autoGainControlPref = true

    private val _isSpeakerOn = MutableStateFlow(true)
    val isSpeakerOn: StateFlow<Boolean> = _isSpeakerOn.asStateFlow()
    private val _isLocalCameraOn = MutableStateFlow(false)
    val isLocalCameraOn: StateFlow<Boolean> = _isLocalCameraOn.asStateFlow()
    private var cameraFacing = "user"
    val _isLocalScreenSharing = MutableStateFlow(false)
    val isLocalScreenSharing: StateFlow<Boolean> = _isLocalScreenSharing.asStateFlow()
    /** Remote videos the engine reports, keyed "<user id>:<source>" (camera, screen). */
    private val _remotePublications = MutableStateFlow<Map<String, RemoteVideoPublication>>(emptyMap())
    val remotePublications: StateFlow<Map<String, RemoteVideoPublication>> = _remotePublications.asStateFlow()
    /** Stream keys whose video is playing in the engine. */
    private val _activeVideoStreams = MutableStateFlow<Set<String>>(emptySet())
    val activeVideoStreams: StateFlow<Set<String>> = _activeVideoStreams.asStateFlow()

    fun hasRecordAudioPermission(): Boolean =
        ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /**
     * Starts a session: a voice channel (channelId > 0: token, then SFU or P2P) or a DM call
     * (dmCallId > 0: P2P at once, its signals going through dmSignal).
     */
    fun startSession(
        channelId: Int,
        selfUserId: Int,
        participants: List<VoiceParticipant>,
        dmCallId: Int = 0,
        dmSignal: (suspend (callId: Int, toUserId: Int, sigType: String, sig: JSONObject) -> Unit)? = null,
    ) {
        val gen = generation.incrementAndGet()
        this.channelId = channelId
        this.selfUserId = selfUserId
        this.dmCallId = dmCallId
        this.dmSignal = dmSignal
        currentTransport = ""
        latestParticipantsSnapshot = participants
        _remotePublications.value = emptyMap()
        _activeVideoStreams.value = emptySet()
        isActiveSession.set(true)
        runOnMainSafe {
            ensureWebView()
            (webView as? AlwaysActiveVoiceWebView)?.keepMediaAwake = true
        }
        if (!hasRecordAudioPermission()) {
            activityRef?.get()?.let { ActivityCompat.requestPermissions(it, arrayOf(Manifest.permission.RECORD_AUDIO), MIC_PERMISSION_REQUEST) }
        }
        if (channelId > 0) {
            scope.launch { SfuSessionStarter(gen, this@VoiceWebRtcManager, channelId, selfUserId, participants).run() }
        } else {
            configureCommunicationAudio(true)
            startP2PFallbackInternal(gen, participants)
        }
    }

    /** Ends the session: the engine hangs up, the camera and any screen share stop, audio goes back to normal. */
    fun stopSession() {
        val gen = generation.incrementAndGet()
        isActiveSession.set(false)
        if (_isLocalScreenSharing.value) stopLocalScreenShare(false)
        _isLocalCameraOn.value = false
        sendEngineCommand(JSONObject().put("cmd", "leave").put("gen", gen))
        configureCommunicationAudio(false)
        currentTransport = ""
        latestParticipantsSnapshot = emptyList()
        _remotePublications.value = emptyMap()
        _activeVideoStreams.value = emptySet()
        channelId = 0
        dmCallId = 0
        dmSignal = null
        runOnMainSafe { (webView as? AlwaysActiveVoiceWebView)?.keepMediaAwake = false }
    }

    /** The path without a media server: the engine connects to each other participant directly. */
    fun startP2PFallbackInternal(gen: Int, participants: List<VoiceParticipant>) {
        if (gen != generation.get() || !isActiveSession.get()) return
        currentTransport = "p2p"
        latestParticipantsSnapshot = participants
        sendEngineCommand(
            JSONObject()
                .put("cmd", "start_p2p")
                .put("gen", gen)
                .put("channelId", channelId)
                .put("callId", dmCallId)
                .put("selfUserId", selfUserId)
                .put("peers", peerIds(participants))
                .put("iceServers", latestIceServersJson)
                .put("muted", isMuted)
                .put("deafened", isDeafened)
                .put("hasMicPerm", hasRecordAudioPermission())
                .put("echoCancellation", echoCancellationPref)
                .put("noiseSuppression", noiseSuppressionPref)
                .put("autoGainControl", autoGainControlPref),
        )
    }

    private fun peerIds(participants: List<VoiceParticipant>) = JSONArray(participants.map { it.userId }.filter { it != selfUserId }.distinct())

    /** The channel's participants as the server lists them now; joins and leaves of others chime. */
    fun updateParticipants(participants: List<VoiceParticipant>) {
        if (!isActiveSession.get()) return
        val before = latestParticipantsSnapshot.map { it.userId }.toSet() - selfUserId
        val after = participants.map { it.userId }.toSet() - selfUserId
        latestParticipantsSnapshot = participants
        if ((after - before).isNotEmpty()) BrivotorSoundEngine.playUserJoined()
        if ((before - after).isNotEmpty()) BrivotorSoundEngine.playUserLeft()
        if (before != after && currentTransport == "p2p") {
            sendEngineCommand(JSONObject().put("cmd", "p2p_peers").put("gen", generation.get()).put("peers", peerIds(participants)))
        }
    }

    /** A signal another participant's engine sent this one. */
    fun handleRemoteSignal(fromUserId: Int, sigType: String, sig: JSONObject) {
        if (!isActiveSession.get()) return
        sendEngineCommand(JSONObject().put("cmd", "p2p_signal").put("gen", generation.get()).put("fromUserId", fromUserId).put("type", sigType).put("signal", sig))
    }

    /** wss for a secure URL, ws for a plain one; a bare host gets wss://; blank stays blank. */
    fun normalizeWsUrl(raw: String): String {
        val url = raw.trim()
        return when {
            url.isBlank() -> ""
            url.startsWith("https://") -> "wss://" + url.removePrefix("https://")
            url.startsWith("http://") -> "ws://" + url.removePrefix("http://")
            url.startsWith("wss://") || url.startsWith("ws://") -> url
            else -> "wss://$url"
        }
    }

    // --- Audio ---

    fun setMuted(muted: Boolean) {
        isMuted = muted
        sendEngineCommand(JSONObject().put("cmd", "set_muted").put("gen", generation.get()).put("muted", muted).put("hasMicPerm", hasRecordAudioPermission()))
    }

    fun setDeafened(deafened: Boolean) {
        isDeafened = deafened
        sendEngineCommand(JSONObject().put("cmd", "set_deafened").put("gen", generation.get()).put("deafened", deafened))
    }

    fun setSpeakerphone(on: Boolean) {
        _isSpeakerOn.value = on
        if (isActiveSession.get()) routeToSpeaker(on)
    }

    /** Call audio (communication mode, the chosen speaker or earpiece) while a session runs; normal audio after. */
    @Suppress("DEPRECATION")
    fun configureCommunicationAudio(enable: Boolean) {
        runCatching {
            if (enable) {
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                routeToSpeaker(_isSpeakerOn.value)
            } else {
                if (Build.VERSION.SDK_INT >= 31) audioManager.clearCommunicationDevice()
                audioManager.isSpeakerphoneOn = false
                audioManager.mode = AudioManager.MODE_NORMAL
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun routeToSpeaker(on: Boolean) {
        runCatching {
            if (Build.VERSION.SDK_INT >= 31) {
                val speaker = audioManager.availableCommunicationDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                if (on && speaker != null) audioManager.setCommunicationDevice(speaker) else audioManager.clearCommunicationDevice()
            }
            audioManager.isSpeakerphoneOn = on
        }
    }

    // --- Camera ---

    /** The page captures the camera itself; the app must hold CAMERA first. */
    fun setLocalCamera(on: Boolean) {
        _isLocalCameraOn.value = on
        sendEngineCommand(JSONObject().put("cmd", "set_camera").put("gen", generation.get()).put("enabled", on).put("facing", cameraFacing))
    }

    fun switchCameraFacing() {
        if (!_isLocalCameraOn.value) return
        cameraFacing = if (cameraFacing == "user") "environment" else "user"
        sendEngineCommand(JSONObject().put("cmd", "switch_camera").put("gen", generation.get()).put("facing", cameraFacing))
    }

    // --- Screen share: the screen is captured here and handed to the page as JPEG frames ---

    /** The newest frame the page has not taken yet. */
    val latestScreenJpegBytes = AtomicReference<ByteArray?>(null)
    private var projection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var imageReader: ImageReader? = null
    private var screenThread: HandlerThread? = null
    private var lastFrameAtMs = 0L

    /**
     * Starts sharing the screen with the consent result of createFullDisplayCaptureIntent; the
     * realtime service must hold the media-projection type first. False when it could not start.
     */
    suspend fun startLocalScreenShare(resultCode: Int, data: Intent): Boolean {
        if (!isActiveSession.get() || _isLocalScreenSharing.value) return false
        val gen = generation.get()
        MediaProjectionActivator(this).run()
        return withContext(Dispatchers.Main) {
            if (gen != generation.get()) return@withContext false
            val started = runCatching {
                val mpm = appContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                val mp = mpm.getMediaProjection(resultCode, data) ?: return@runCatching false
                val thread = HandlerThread("BrivotorScreenShare").apply { start() }
                val handler = Handler(thread.looper)
                screenThread = thread
                projection = mp
                mp.registerCallback(ProjectionStopCallback(this@VoiceWebRtcManager), handler)
                val metrics = appContext.resources.displayMetrics
                // At most 1280 px on the long side; even sizes for the encoder.
                val scale = minOf(1f, 1280f / max(metrics.widthPixels, metrics.heightPixels).coerceAtLeast(1))
                val width = ((metrics.widthPixels * scale).roundToInt() / 2 * 2).coerceAtLeast(2)
                val height = ((metrics.heightPixels * scale).roundToInt() / 2 * 2).coerceAtLeast(2)
                val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
                imageReader = reader
                reader.setOnImageAvailableListener({ encodeScreenFrame(it) }, handler)
                virtualDisplay = mp.createVirtualDisplay(
                    "BrivotorScreenShare", width, height, metrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, handler,
                )
                _isLocalScreenSharing.value = true
                sendEngineCommand(JSONObject().put("cmd", "start_screen_share").put("gen", gen).put("width", width).put("height", height))
                handler.post(ScreenFramePump(this@VoiceWebRtcManager, gen, handler))
                true
            }.getOrDefault(false)
            if (!started) {
                releaseScreenCapture(stopProjection = true)
                scope.launch { BrivotorRealtimeService.setMediaProjectionActiveAndAwait(appContext, false) }
            }
            started
        }
    }

    /** Ends the share; fromSystem: the projection was already stopped by the system. */
    fun stopLocalScreenShare(fromSystem: Boolean) {
        _isLocalScreenSharing.value = false
        latestScreenJpegBytes.set(null)
        runOnMainSafe { releaseScreenCapture(stopProjection = !fromSystem) }
        sendEngineCommand(JSONObject().put("cmd", "stop_screen_share").put("gen", generation.get()))
        scope.launch { BrivotorRealtimeService.setMediaProjectionActiveAndAwait(appContext, false) }
    }

    private fun releaseScreenCapture(stopProjection: Boolean) {
        runCatching { virtualDisplay?.release() }
        runCatching { imageReader?.close() }
        if (stopProjection) runCatching { projection?.stop() }
        runCatching { screenThread?.quitSafely() }
        virtualDisplay = null
        imageReader = null
        projection = null
        screenThread = null
    }

    /** Keeps at most about twelve frames a second, as JPEG, for the page to pull. */
    private fun encodeScreenFrame(reader: ImageReader) {
        val image = runCatching { reader.acquireLatestImage() }.getOrNull() ?: return
        try {
            val now = SystemClock.elapsedRealtime()
            if (now - lastFrameAtMs < 80L || !_isLocalScreenSharing.value) return
            lastFrameAtMs = now
            val plane = image.planes[0]
            val rowPixels = plane.rowStride / plane.pixelStride
            val padded = Bitmap.createBitmap(rowPixels, image.height, Bitmap.Config.ARGB_8888)
            padded.copyPixelsFromBuffer(plane.buffer)
            val frame = Bitmap.createBitmap(padded, 0, 0, image.width, image.height)
            val out = ByteArrayOutputStream()
            frame.compress(Bitmap.CompressFormat.JPEG, 60, out)
            latestScreenJpegBytes.set(out.toByteArray())
            if (frame !== padded) frame.recycle()
            padded.recycle()
        } catch (_: Throwable) {
        } finally {
            image.close()
        }
    }

    // --- The engine page ---

    var webView: WebView? = null
        private set
    @Volatile var isBridgeReady = false
        private set
    private val pendingCommands = ArrayList<JSONObject>()

    fun runOnMainSafe(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runCatching(block)
        } else {
            mainHandler.post { runCatching(block) }
        }
    }

    /** Hands the command to the page, or keeps it until the page says it is ready. */
    fun sendEngineCommand(cmd: JSONObject) {
        runOnMainSafe {
            val wv = webView
            if (wv == null || !isBridgeReady) {
                pendingCommands.add(cmd)
            } else {
                wv.evaluateJavascript(
                    "window.BrivotorMobileRtc && window.BrivotorMobileRtc.handleCommand(${JSONObject.quote(cmd.toString())});",
                    null,
                )
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun ensureWebView() {
        if (webView != null) return
        val wv = AlwaysActiveVoiceWebView(appContext)
        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true
        wv.settings.mediaPlaybackRequiresUserGesture = false
        wv.webChromeClient = object : WebChromeClient() {
            // The page gets the microphone and camera only while the app holds their permissions.
            override fun onPermissionRequest(request: PermissionRequest) {
                val granted = request.resources.filter {
                    (it == PermissionRequest.RESOURCE_AUDIO_CAPTURE && hasRecordAudioPermission()) ||
                        (it == PermissionRequest.RESOURCE_VIDEO_CAPTURE &&
                            ContextCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                }
                if (granted.isEmpty()) request.deny() else request.grant(granted.toTypedArray())
            }
        }
        wv.addJavascriptInterface(EngineBridge(), BRIDGE_NAME)
        webView = wv
        wv.loadUrl(ENGINE_PAGE)
    }

    /** What the page calls (on a WebView thread); each call names the generation it belongs to. */
    private inner class EngineBridge {
        @JavascriptInterface
        fun onReady() {
            runOnMainSafe {
                isBridgeReady = true
                val queued = pendingCommands.toList()
                pendingCommands.clear()
                queued.forEach(::sendEngineCommand)
            }
        }

        @JavascriptInterface
        fun onSignal(gen: Int, toUserId: Int, sigType: String, sigJson: String) {
            if (gen != generation.get() || !isActiveSession.get()) return
            val sig = runCatching { JSONObject(sigJson) }.getOrNull() ?: return
            val callId = dmCallId
            scope.launch { P2PSignalSender(callId > 0, dmSignal, callId, toUserId, sigType, sig, channelId, this@VoiceWebRtcManager).run() }
        }

        @JavascriptInterface
        fun onSpeaking(gen: Int, speaking: Boolean) {
            if (gen == generation.get() && isActiveSession.get()) runOnMainSafe { onSpeakingChanged(speaking) }
        }

        /** A remote video appeared (published) or went away. */
        @JavascriptInterface
        fun onPublication(gen: Int, userId: Int, source: String, publicationId: String, published: Boolean) {
            if (gen != generation.get()) return
            val key = "$userId:$source"
            _remotePublications.update { if (published) it + (key to RemoteVideoPublication(userId, source, publicationId)) else it - key }
        }

        /** The video of a stream key started or stopped playing in the page. */
        @JavascriptInterface
        fun onVideoStream(gen: Int, streamKey: String, playing: Boolean) {
            if (gen != generation.get()) return
            _activeVideoStreams.update { if (playing) it + streamKey else it - streamKey }
        }

        @JavascriptInterface
        fun onSfuTokenExpired(gen: Int) {
            val chId = channelId
            if (gen == generation.get() && isActiveSession.get() && chId > 0) {
                scope.launch { FreshSfuTokenRequest(this@VoiceWebRtcManager, chId, gen).run() }
            }
        }

        /** The newest screen frame as base64 JPEG, once; "" when there is none. */
        @JavascriptInterface
        fun pullScreenFrame(): String =
            latestScreenJpegBytes.getAndSet(null)?.let { Base64.encodeToString(it, Base64.NO_WRAP) } ?: ""
    }

    companion object {
        /** The engine page: a stand-in in this tree (see the README). */
        const val ENGINE_PAGE = "file:///android_asset/brivotor_rtc_engine.html"
        const val BRIDGE_NAME = "BrivotorRtcBridge"
        private const val MIC_PERMISSION_REQUEST = 4402
    }
}
