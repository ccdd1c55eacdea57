/*
 * Runs DM voice calls between the signed-in app user and a friend account that acts only through
 * StubServer with its own token. Fresh accounts are created as the test class is instantiated.
 * start grants the audio and notification permissions, saves the token, launches MainActivity and
 * keeps its AppViewModel in vm, which the tests and the @After cleanup both use. Each call step is
 * checked from both sides: the app's screen texts and the friend's sync of dm/call.php.
 * deliverNewIntent replays a notification tap on the running activity.
 */
package com.brivotor.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brivotor.app.network.BrivotorApi
import com.brivotor.app.notifications.BrivotorRealtimeService
import com.brivotor.app.testing.AppDriver
import com.brivotor.app.testing.EnginePage
import com.brivotor.app.testing.StubServer
import com.brivotor.app.viewmodel.AppViewModel
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** DM calls from MainActivity against the stub server, with a friend on the other side. */
@RunWith(RobolectricTestRunner::class)
class DmCallTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = AppDriver(rule)
    private val application by lazy { ApplicationProvider.getApplicationContext<Application>() }
    private val api by lazy { BrivotorApi(application) }

    /**
     * JUnit builds a new instance for each test, so every test gets its own pair of accounts and
     * ids.
     */
    private val me = StubServer.uniqueName("ayla")
    private val meToken = StubServer.createAccount(me)
    private val myId = StubServer.userId(meToken)
    private val friend = StubServer.uniqueName("cem")
    private val friendToken = StubServer.createAccount(friend)
    private val friendId = StubServer.userId(friendToken)
    /**
     * Set only by start; the ?. calls in the cleanup skip it when start never ran.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    private lateinit var vm: AppViewModel

    /**
     * Only the incoming-call test builds the service; the cleanup destroys it.
     */
    private var service: ServiceController<BrivotorRealtimeService>? = null

    private fun start(intent: Intent? = null) {
        // The permissions are granted before launch so the app finds them already granted.
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        api.saveToken(meToken)
        // vm is captured inside onActivity, the activity's own view model.
        scenario = app.launch(intent).onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        app.waitFor("Sunucular")
    }

    // Not closed after the test, like the voice test's: closing the activity while the call's engine page is bound waits for
    // ever. The call ends and the view model is cleared instead (its socket, polls and collectors stop), so that the
    // activity left behind keeps still.
    @After fun endTheCall() {
        // The guard covers tests that failed before start. Both an outgoing and an incoming call
        // are closed, since a test may leave either one open.
        if (::vm.isInitialized) { vm.endActiveDmCall(); vm.declineIncomingDmCall() }
        scenario?.onActivity { it.viewModelStore.clear() }
        service?.destroy()
    }

    /** dm/call.php's sync as the friend sees it. */
    private fun friendSync(consumeSignals: Boolean = false) =
        StubServer.get(friendToken, "dm/call.php?action=sync&consume_signals=${if (consumeSignals) 1 else 0}")

    /** The friend calls the app's user; returns the call's id. */
    private fun friendCalls(): Int {
        val convo = StubServer.post(friendToken, "dm/conversations.php", JSONObject().put("action", "open").put("user_id", myId)).getJSONObject("conversation")
        // The friend first opens the conversation with the app user, then starts the call in it.
        // The returned call_id is what friendCalls gives back.
        return StubServer.post(friendToken, "dm/call.php", JSONObject().put("action", "start").put("conversation_id", convo.getInt("id"))).getJSONObject("call").getInt("call_id")
    }

    @Test
    fun callingAFriendRingsThemConnectsTheEnginesAndHangingUpEndsIt() {
        StubServer.post(friendToken, "friends/request.php", JSONObject().put("action", "send").put("username", me))
        // The fresh account has just one incoming request, so index 0 is the friend's.
        val requestId = StubServer.get(meToken, "friends/index.php").getJSONArray("incoming_requests").getJSONObject(0).getInt("request_id")
        StubServer.post(meToken, "friends/request.php", JSONObject().put("action", "accept_request").put("request_id", requestId))
        start()
        app.tap("Bildirimler")
        app.tap("ARKADAŞLIK İSTEKLERİ")
        app.tap("Sesli Ara")
        app.waitFor("Aranıyor...")

        // It rings on the friend's side, from the app's user.
        val incoming = friendSync().getJSONObject("incoming")
        // The ringing call must name the app user as caller.
        assertEquals(myId, incoming.getJSONObject("caller").getInt("id"))
        StubServer.post(friendToken, "dm/call.php", JSONObject().put("action", "accept").put("call_id", incoming.getInt("call_id")).put("conversation_id", incoming.getInt("conversation_id")))
        app.waitWhileTimePasses { app.isShowing("Bağlandı") }

        // The engines' signals go through the call: the app's offer reaches the friend, the friend's answer the engine.
        val manager = vm.voiceManager
        // The engine page is set up some time after the call connects, so the test waits for its
        // WebView.
        rule.waitUntil(10_000) { manager.webView != null }
        EnginePage.call(manager, "onReady")
        // EnginePage.call plays the page's part: onReady, then an offer to the friend's id with an
        // sdp of "o", tagged with the manager's current generation.
        EnginePage.call(manager, "onSignal", manager.generation.get(), friendId, "offer", JSONObject().put("sdp", "o").toString())
        val received = mutableListOf<JSONObject>()
        // The signals from every sync are gathered until at least one has arrived.
        app.waitWhileTimePasses {
            val signals = friendSync(consumeSignals = true).getJSONArray("signals")
            (0 until signals.length()).forEach { received += signals.getJSONObject(it) }
            received.isNotEmpty()
        }
        // Exactly one signal reached the friend, and it carries the app's "o".
        assertEquals("o", received.single().getJSONObject("signal").getString("sdp"))
        StubServer.post(friendToken, "dm/call.php", JSONObject().put("action", "signal").put("call_id", incoming.getInt("call_id")).put("to_user_id", myId).put("type", "answer").put("signal", JSONObject().put("sdp", "a")))
        // The app's call sync takes the answer from the server (its way into the engine: VoiceEngineRulesTest).
        app.waitWhileTimePasses { StubServer.get(meToken, "dm/call.php?action=sync&consume_signals=0").getJSONArray("signals").length() == 0 }

        app.tap("Aramayı Bitir")
        // The friend's sync drops "active" once the hang-up has ended the call on the server.
        app.waitWhileTimePasses { !friendSync().has("active") }
        assertFalse(app.isShowing("Bağlandı"))
    }

    @Test
    fun anIncomingCallRingsInTheAppAnsweringOpensTheStageAndTheCallerHangingUpEndsIt() {
        // An 8×8 PNG is built in memory and uploaded as the friend's avatar, so the call
        // notification has a picture to load.
        val picture = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        StubServer.postFile(friendToken, "users/profile.php", emptyMap(), "yuz.png", "image/png", picture, part = "avatar")
        start()
        friendCalls()
        app.waitFor("Gelen sesli arama")
        app.waitFor(friend)
        app.tap("Yanıtla")
        app.waitFor("Bağlandı")
        // Answering in the app must also mark the call connected on the server.
        assertEquals("connected", friendSync().getJSONObject("active").getString("status"))
        // The system runs the service the call started: its ongoing-call notification shows the caller's picture.
        val ongoing = generateSequence { shadowOf(application).nextStartedService }.last { it.action == BrivotorRealtimeService.ACTION_SET_ONGOING_CALL }
        // The service is built from that same intent and run through create and startCommand, as
        // the system would.
        service = Robolectric.buildService(BrivotorRealtimeService::class.java, ongoing).create().startCommand(0, 1)
        val notifications = shadowOf(application.getSystemService(NotificationManager::class.java))
        app.waitWhileTimePasses { notifications.getNotification(91002)?.getLargeIcon() != null }

        // The friend leaves every call from the server side. The app must notice it through its
        // own sync.
        StubServer.post(friendToken, "dm/call.php", JSONObject().put("action", "leave_all"))
        app.waitWhileTimePasses { !app.isShowing("Bağlandı") }
        // The view model's state must end with no active call, not just a hidden label.
        assertEquals(null, vm.state.value.activeDmCall)
    }

    @Test
    fun decliningAnIncomingCallEndsItForTheCaller() {
        start()
        friendCalls()
        app.tap("Reddet")
        // Declining ends the call on the server too, so the friend's sync loses "active".
        app.waitWhileTimePasses { !friendSync().has("active") }
        assertFalse(app.isShowing("Gelen sesli arama"))
    }

    @Test
    fun answeringFromTheNotificationOpensTheStage() {
        // The call is placed before the app starts. The app user's own sync, read without
        // consuming, gives the conversation id that the extras need.
        val callId = friendCalls()
        val incoming = StubServer.get(meToken, "dm/call.php?action=sync&consume_signals=0").getJSONObject("incoming")
        // The notification's answer button, as BrivotorNotificationHelper builds it.
        val answer = Intent(application, MainActivity::class.java)
            .putExtra("brivotor_nav_type", "accept_dm_call")
            .putExtra("brivotor_call_id", callId)
            .putExtra("brivotor_convo_id", incoming.getInt("conversation_id"))
            .putExtra("brivotor_caller_id", friendId)
            .putExtra("brivotor_is_group", false)
            .putExtra("brivotor_caller_name", friend)
            .putExtra("brivotor_avatar_url", "")
        // The app is launched normally first, so the answer intent reaches an activity that is
        // already running.
        start()
        scenario!!.onActivity { deliverNewIntent(it, answer) }
        app.waitFor("Bağlandı")
        assertEquals("connected", friendSync().getJSONObject("active").getString("status"))
    }
}

/** What a tap on a notification does to the running app (singleTop): onNewIntent with its intent. */
internal fun deliverNewIntent(activity: MainActivity, intent: Intent) {
    // onNewIntent is protected on Activity, so it is called by reflection with access forced.
    // getDeclaredMethod finds it only if MainActivity itself declares that override.
    MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(activity, intent)
}
