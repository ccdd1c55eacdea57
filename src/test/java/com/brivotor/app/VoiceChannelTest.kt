/*
 * Drives the whole app under Robolectric against StubServer to check voice channels end to end.
 * Each test first calls startWithServer, which creates a fresh account and server on the stub and
 * launches the app signed in; the lateinit fields it fills are read by every later helper. What
 * the server holds comes from participants(), which polls the stub's voice state. What the app
 * holds comes from the activity's AppViewModel, its VoiceWebRtcManager and the ongoing-call
 * bridge. The engine's web page is driven through EnginePage: tests call its callbacks and read
 * the commands the manager sent it. Started-service intents come from a queue that each helper
 * empties, so a later read sees only what no earlier read consumed.
 */
package com.brivotor.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brivotor.app.network.BrivotorApi
import com.brivotor.app.notifications.BrivotorOngoingCallBridge
import com.brivotor.app.notifications.BrivotorRealtimeService
import com.brivotor.app.testing.AppDriver
import com.brivotor.app.testing.EnginePage
import com.brivotor.app.testing.FakeProjection
import com.brivotor.app.testing.StubServer
import com.brivotor.app.viewmodel.AppViewModel
import com.brivotor.app.voice.VoiceWebRtcManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Voice channels: join and leave, mute and deafen, the voice stage with camera, speaker and screen share. */
@RunWith(RobolectricTestRunner::class)
class VoiceChannelTest {
    /**
     * An empty compose rule starts no activity of its own; startWithServer launches the app
     * through the driver, and the rule is then used to wait on and query the screen.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Every tap, wait and screen-text read in these tests goes through this driver over the same
     * rule.
     */
    private val app = AppDriver(rule)
    private val application by lazy { ApplicationProvider.getApplicationContext<Application>() }
    /**
     * The api is used only to store the token the launched app starts with.
     */
    private val api by lazy { BrivotorApi(application) }
    /**
     * token, me and scenario stay unset until startWithServer runs, so a helper called before it
     * throws UninitializedPropertyAccessException; until then the two ids read 0.
     */
    private lateinit var token: String
    private lateinit var me: String
    private var serverId = 0
    private var voiceChannelId = 0
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** A new user's new server open in the app, with its voice channel "Genel". */
    private fun startWithServer() {
        me = StubServer.uniqueName("ses")
        token = StubServer.createAccount(me)
        // The server_id from the create reply scopes every later channel, join and state request.
        serverId = StubServer.post(token, "servers/create.php", JSONObject().put("name", "Atölye")).getInt("server_id")
        val channels = StubServer.get(token, "servers/channels.php?server_id=$serverId").getJSONArray("channels")
        // The new server's channel list is scanned for the first entry of type voice; first throws
        // NoSuchElementException if the stub made none, so the test fails here.
        voiceChannelId = (0 until channels.length()).map { channels.getJSONObject(it) }.first { it.getString("type") == "voice" }.getInt("id")
        // The token is stored before launch so the app opens already signed in as this user.
        api.saveToken(token)
        scenario = app.launch()
        // The voice-channel heading appearing marks the channel list as drawn, which later taps on
        // Genel rely on.
        app.waitFor("SES KANALLARI")
    }

    /**
     * Keeps the token as well as the id so a test can act as this member on the stub, as the
     * signalling test does.
     */
    private class Member(val name: String, val token: String, val id: Int)

    /** Another member of the server, in the voice channel. */
    private fun anotherMemberJoinsTheVoiceChannel(): Member {
        val name = StubServer.uniqueName("uye")
        val other = StubServer.createAccount(name)
        /**
         * The invite code is read from the first server in the owner's list; a new account that
         * created one server has only that one.
         */
        val code = StubServer.get(token, "servers/index.php").getJSONArray("servers").getJSONObject(0).getString("invite_code")
        StubServer.post(other, "servers/join.php", JSONObject().put("server_id", serverId).put("invite_code", code))
        /**
         * The member joins voice directly on the stub, not through the app, so the app learns of
         * them only through its own sync.
         */
        StubServer.post(other, "voice/join.php", JSONObject().put("channel_id", voiceChannelId))
        /**
         * The id is read from users/me so it can be compared with peer ids in engine commands.
         */
        return Member(name, other, StubServer.get(other, "users/me.php").getJSONObject("user").getInt("id"))
    }

    /** The voice channel's participants on the server, by user name. */
    private fun participants(): Map<String, JSONObject> {
        val channels = StubServer.get(token, "voice/state.php").getJSONArray("channels")
        val ch = (0 until channels.length()).map { channels.getJSONObject(it) }.first { it.getInt("channel_id") == voiceChannelId }
        val arr = ch.getJSONArray("participants")
        // Keyed by username so tests can look up me or the other member by name; a name listed
        // twice keeps only its last entry.
        return (0 until arr.length()).map { arr.getJSONObject(it) }.associateBy { it.getJSONObject("user").getString("username") }
    }

    private fun vm(): AppViewModel {
        lateinit var vm: AppViewModel
        // onActivity runs the block on the main thread before returning, so vm is set by the time
        // it is read; the provider is scoped to the activity, giving the instance the activity's
        // own code gets when it asks for AppViewModel the same way.
        scenario.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        return vm
    }

    /** The last ongoing-call update the realtime service was sent (its "active" extra). */
    private fun lastOngoingCallUpdate(): Boolean? {
        // nextStartedService removes each intent as it returns it, so the loop empties every
        // service start since the last read and keeps the active extra of the last
        // set-ongoing-call one; null means none arrived, and a second call sees only newer starts.
        val shadow = shadowOf(application)
        var active: Boolean? = null
        while (true) {
            val intent = shadow.nextStartedService ?: break
            if (intent.action == BrivotorRealtimeService.ACTION_SET_ONGOING_CALL) active = intent.getBooleanExtra("active", false)
        }
        return active
    }

    /** The engine page has loaded and told the bridge so. */
    private fun pageReady(manager: VoiceWebRtcManager) {
        // Waits up to 10 seconds for the manager to create its WebView before anything is called
        // on the page.
        rule.waitUntil(10_000) { manager.webView != null }
        // Calls the page's onReady callback on the manager, as a loaded page would.
        EnginePage.call(manager, "onReady")
        // Idling lets work posted by that callback run, so the command it sends is recorded before
        // a test reads it.
        rule.waitForIdle()
    }

    /**
     * The !! turns a page that received no command into a NullPointerException here.
     */
    private fun lastEngineCommand(manager: VoiceWebRtcManager): JSONObject = EnginePage.lastCommand(manager)!!

    @Test
    fun joiningListsMeAndShowsTheOverlayAndTheOngoingCallThenLeaving() {
        startWithServer()
        // Tapping the voice channel joins it; the call pill Arama Paneli shows once the app is in
        // the call.
        app.tap("Genel")
        app.waitFor("Arama Paneli")
        rule.waitUntil(10_000) { me in app.screenTexts() }
        // The stub lists exactly one participant, so the join reached the server and not only the
        // screen.
        assertEquals(setOf(me), participants().keys)
        assertTrue(BrivotorOngoingCallBridge.state.value.active)
        assertEquals("Genel", BrivotorOngoingCallBridge.state.value.title)
        // This read empties the service queue, so the later read at the leave sees only intents
        // sent after this point.
        assertEquals(true, lastOngoingCallUpdate())

        // Another member joining shows with the next sync; the overlay's panel lists both.
        val other = anotherMemberJoinsTheVoiceChannel().name
        // Moving the app's clock on by 3000 ms lets a sync run before the wait for the new
        // member's name.
        app.letTimePass(3_000)
        app.waitFor(other)
        app.tap("Arama Paneli")
        // Waiting for Sen shows the panel is open before the stage button is checked.
        app.waitFor("Sen")
        assertTrue(app.isShowing("Sahneyi Aç"))

        // The open panel covers the channel list; the pill closes it.
        app.tap("Arama Paneli")
        app.tap("Bağlantıyı Kes")
        // Both must hold: the pill is gone and my name is off the list.
        rule.waitUntil(10_000) { !app.isShowing("Arama Paneli") && me !in app.screenTexts() }
        // The server keeps the other member, so only my own leave was sent.
        rule.waitUntil(10_000) { participants().keys == setOf(other) }
        assertFalse(BrivotorOngoingCallBridge.state.value.active)
        assertEquals(false, lastOngoingCallUpdate())
        // The manager's session flag is cleared as well, not just the screen and the bridge.
        assertFalse(vm().voiceManager.isActiveSession.get())
    }

    @Test
    fun muteAndDeafenReachTheStateTheCallBridgeAndTheServer() {
        startWithServer()
        app.tap("Genel")
        app.waitFor("Arama Paneli")
        // Mikrofon toggles mute; the wait polls the stub until the server shows it.
        app.tap("Mikrofon")
        rule.waitUntil(10_000) { participants().getValue(me).getBoolean("muted") }
        // The same mute flag is then checked in three places: view-model state, the voice manager
        // and the call bridge.
        assertTrue(vm().state.value.isVoiceMuted)
        assertTrue(vm().voiceManager.isMuted)
        assertTrue(BrivotorOngoingCallBridge.state.value.isMuted)

        // Kulaklık toggles deafen, checked on the server, the bridge and the manager.
        app.tap("Kulaklık")
        rule.waitUntil(10_000) { participants().getValue(me).getBoolean("deafened") }
        assertTrue(BrivotorOngoingCallBridge.state.value.isDeafened)
        assertTrue(vm().voiceManager.isDeafened)

        // A second tap on Mikrofon unmutes, while deafened must stay true on the server, so the
        // two flags change independently.
        app.tap("Mikrofon")
        rule.waitUntil(10_000) { !participants().getValue(me).getBoolean("muted") }
        assertFalse(BrivotorOngoingCallBridge.state.value.isMuted)
        assertTrue(participants().getValue(me).getBoolean("deafened"))
    }

    @Test
    fun theVoiceStageShowsTheParticipantsAndDrivesCameraAndSpeaker() {
        startWithServer()
        // The other member is in the channel before the app joins, so they are already listed when
        // it connects.
        val other = anotherMemberJoinsTheVoiceChannel().name
        app.tap("Genel")
        app.waitFor("Arama Paneli")
        val manager = vm().voiceManager
        // The transport must be p2p before the page is made ready; start_p2p is then the last
        // command the page received.
        rule.waitUntil(10_000) { manager.currentTransport == "p2p" }
        pageReady(manager)
        assertEquals("start_p2p", lastEngineCommand(manager).getString("cmd"))

        app.tap("Sahneyi Aç")
        app.waitFor("Kamera")
        // The stage lists both my name and the other member's.
        assertTrue(app.screenTexts().containsAll(listOf(me, other)))

        // The camera asks for CAMERA first; with it, the engine turns the camera on.
        app.tap("Kamera")
        // The first tap without the permission only requests CAMERA and leaves the camera off.
        assertEquals(Manifest.permission.CAMERA, lastRequestedPermission())
        assertFalse(manager.isLocalCameraOn.value)
        // After granting through the shadow, a second tap turns the camera on, sends set_camera
        // with enabled true, and the server's camera flag follows.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
        app.tap("Kamera")
        assertTrue(manager.isLocalCameraOn.value)
        lastEngineCommand(manager).let { assertEquals("set_camera", it.getString("cmd")); assertTrue(it.getBoolean("enabled")) }
        rule.waitUntil(10_000) { participants().getValue(me).getBoolean("camera") }

        // Call audio goes to the loudspeaker until the speaker button sends it to the earpiece.
        val audio = application.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Being in the call has put the audio manager in communication mode with the loudspeaker
        // on.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        @Suppress("DEPRECATION") assertTrue(audio.isSpeakerphoneOn)
        app.tap("Hoparlör")
        @Suppress("DEPRECATION") assertFalse(audio.isSpeakerphoneOn)

        // Geri leaves the stage and the call pill shows again, so the call goes on.
        app.tap("Geri")
        app.waitFor("Arama Paneli")
    }

    private fun lastRequestedPermission(): String? {
        var perm: String? = null
        // ShadowActivity keeps the last requestPermissions call; the last permission of that
        // request is taken, or null if the activity requested none.
        scenario.onActivity { perm = shadowOf(it).lastRequestedPermission?.requestedPermissions?.lastOrNull() }
        return perm
    }

    @Test
    fun theEnginesSignalsTravelBetweenTheMembersThroughTheServer() {
        startWithServer()
        val other = anotherMemberJoinsTheVoiceChannel()
        app.tap("Genel")
        app.waitFor("Arama Paneli")
        val manager = vm().voiceManager
        // myId comes from the app's current user so it matches from_user_id in the signals the
        // stub hands to the other member.
        val myId = vm().state.value.currentUser!!.id
        rule.waitUntil(10_000) { manager.currentTransport == "p2p" }
        pageReady(manager)
        // The first command's peers list starts with the other member's id.
        assertEquals(other.id, lastEngineCommand(manager).getJSONArray("peers").getInt(0))

        // The page's offer reaches the other member.
        EnginePage.call(manager, "onSignal", manager.generation.get(), other.id, "offer", JSONObject().put("sdp", "o").toString())
        // onSignal was called with the manager's current generation, the other member's id, the
        // type and the JSON payload; signals from every poll are collected here, so an offer
        // returned by an earlier poll still counts.
        val received = mutableListOf<JSONObject>()
        app.waitWhileTimePasses {
            val signals = StubServer.get(other.token, "voice/state.php").getJSONArray("signals")
            (0 until signals.length()).forEach { received += signals.getJSONObject(it) }
            received.any { it.getInt("from_user_id") == myId && it.getString("type") == "offer" }
        }
        // received.first() is taken as that offer, so its sdp must read o.
        assertEquals("o", received.first().getJSONObject("signal").getString("sdp"))

        // Their answer reaches the page with the next sync.
        StubServer.post(other.token, "voice/signal.php", JSONObject().put("channel_id", voiceChannelId).put("to_user_id", myId).put("type", "answer").put("signal", JSONObject().put("sdp", "a")))
        // The wait ends once the page's last command is p2p_signal, which must carry the other
        // member's id, type answer and sdp a.
        app.waitWhileTimePasses { lastEngineCommand(manager).getString("cmd") == "p2p_signal" }
        lastEngineCommand(manager).let {
            assertEquals(other.id, it.getInt("fromUserId"))
            assertEquals("answer", it.getString("type"))
            assertEquals("a", it.getJSONObject("signal").getString("sdp"))
        }
    }

    @Test
    fun screenShareStartsWithTheCaptureConsentAndEndsWhenTheSystemStopsIt() {
        startWithServer()
        app.tap("Genel")
        app.waitFor("Arama Paneli")
        val manager = vm().voiceManager
        rule.waitUntil(10_000) { manager.currentTransport == "p2p" }
        pageReady(manager)
        app.tap("Sahneyi Aç")
        // Ekran Paylaş starts the system consent activity for a result.
        app.tap("Ekran Paylaş")

        // The system's consent screen answers with a projection; the service is asked for the
        // media-projection type first.
        val projection = FakeProjection()
        scenario.onActivity { activity ->
            val consent = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, projection.consentResult())
        }
        // No service runs here to confirm the type, so the wait for it ends by its timeout.
        app.waitWhileTimePasses { manager.isLocalScreenSharing.value }
        // Sharing is on and start_screen_share is the last command the page got.
        assertEquals("start_screen_share", lastEngineCommand(manager).getString("cmd"))
        // startedServiceActions empties the service queue, so this is the only read in this test
        // that can see the projection request.
        assertTrue(startedServiceActions().contains(BrivotorRealtimeService.ACTION_SET_MEDIA_PROJECTION))
        // The server's screen_sharing flag for me follows the local state.
        rule.waitUntil(10_000) { participants().getValue(me).getBoolean("screen_sharing") }
        assertTrue(BrivotorOngoingCallBridge.state.value.isScreenSharing)

        // The system ends the projection (say, from its own stop chip): the share ends everywhere.
        projection.stopFromSystem()
        // Both must hold: the local flag is off and stop_screen_share is the last engine command.
        app.waitWhileTimePasses { !manager.isLocalScreenSharing.value && lastEngineCommand(manager).getString("cmd") == "stop_screen_share" }
        app.waitWhileTimePasses { !participants().getValue(me).getBoolean("screen_sharing") }
        assertFalse(BrivotorOngoingCallBridge.state.value.isScreenSharing)
    }

    /**
     * generateSequence stops at the first null, so this empties every queued service start;
     * intents read here are gone for any later read.
     */
    private fun startedServiceActions(): List<String?> = generateSequence { shadowOf(application).nextStartedService }.map { it.action }.toList()
}
