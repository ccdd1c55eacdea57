package com.brivotor.app.voice

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.brivotor.app.model.VoiceParticipant
import com.brivotor.app.testing.EnginePage
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The engine's rules: SFU or P2P from the voice token reply, and work of an older session dropped. */
@RunWith(RobolectricTestRunner::class)
class VoiceEngineRulesTest {
    private lateinit var manager: VoiceWebRtcManager
    private val alice = VoiceParticipant(1, "alice", "Alice", "")
    private val bob = VoiceParticipant(2, "bob", "Bob", "")

    /** A running DM call (P2P at once, no token) gives a manager whose page is up. */
    @Before
    fun startWithAPage() {
        manager = VoiceWebRtcManager(ApplicationProvider.getApplicationContext<Application>())
        manager.startSession(channelId = 0, selfUserId = 1, participants = listOf(alice, bob), dmCallId = 9)
        EnginePage.call(manager, "onReady")
    }

    /** Runs a channel session's start on the reply (null: the fetch fails); the page's last command after it. */
    private fun startChannel(reply: Any?): JSONObject? {
        manager.currentTransport = ""
        manager.onFetchVoiceToken = { reply ?: throw IllegalStateException("no reply") }
        runBlocking { SfuSessionStarter(manager.generation.get(), manager, 7, 1, listOf(alice, bob)).run() }
        return EnginePage.lastCommand(manager)
    }

    private fun reply(transport: String?, url: String, token: String) = JSONObject().put("sfu_url", url).put("voice_token", token).apply {
        if (transport != null) put("transport", transport)
    }

    @Test
    fun theSfuIsTakenOnlyWithTransportUrlAndToken() {
        val sfu = startChannel(reply("sfu", "https://sfu.example/rtc", "tok"))!!
        assertEquals("start_sfu", sfu.getString("cmd"))
        assertEquals("sfu", manager.currentTransport)
        assertEquals("wss://sfu.example/rtc", sfu.getString("sfuUrl"))
        assertEquals("tok", sfu.getString("voiceToken"))
        // No ice_servers and no sfu_features: one public STUN server, video and camera on.
        assertEquals("stun:stun.l.google.com:19302", sfu.getJSONArray("iceServers").getJSONObject(0).getJSONArray("urls").getString(0))
        assertTrue(sfu.getJSONObject("features").getBoolean("camera"))

        // A reply without a transport counts as sfu; a bare host becomes wss.
        assertEquals("wss://sfu.example", startChannel(reply(null, "sfu.example", "tok"))!!.getString("sfuUrl"))
        assertEquals("sfu", manager.currentTransport)

        for (p2p in listOf(reply("p2p", "https://sfu.example", "tok"), reply("sfu", "", "tok"), reply("sfu", "https://sfu.example", ""), null)) {
            val cmd = startChannel(p2p)!!
            assertEquals("start_p2p", cmd.getString("cmd"))
            assertEquals("p2p", manager.currentTransport)
            assertEquals(JSONArray(listOf(2)).toString(), cmd.getJSONArray("peers").toString())
        }

        // The reply's own ICE servers are kept.
        val ice = JSONArray().put(JSONObject().put("urls", JSONArray().put("turn:turn.example:3478")))
        startChannel(reply("p2p", "", "").put("ice_servers", ice))
        assertEquals(ice.toString(), manager.latestIceServersJson.toString())
    }

    @Test
    fun workOfAnOlderGenerationIsDropped() {
        // Left before the start's first wait ended: no token is fetched.
        val fetches = AtomicInteger()
        manager.onFetchVoiceToken = { fetches.incrementAndGet(); reply("sfu", "https://sfu.example", "tok") }
        manager.currentTransport = ""
        val stale = manager.generation.get()
        manager.generation.incrementAndGet()
        runBlocking { SfuSessionStarter(stale, manager, 7, 1, emptyList()).run() }
        assertEquals(0, fetches.get())
        assertEquals("", manager.currentTransport)

        // A new session began while the token was on its way: the reply is dropped.
        manager.currentTransport = ""
        val before = EnginePage.lastCommand(manager).toString()
        manager.onFetchVoiceToken = { manager.generation.incrementAndGet(); reply("sfu", "https://sfu.example", "tok") }
        runBlocking { SfuSessionStarter(manager.generation.get(), manager, 7, 1, emptyList()).run() }
        assertEquals("", manager.currentTransport)
        assertEquals(before, EnginePage.lastCommand(manager).toString())

        // A fresh token of the session reconnects it; without one the session falls back to P2P;
        // one of an older session does nothing.
        manager.onFetchVoiceToken = { reply("sfu", "https://sfu.example", "new") }
        runBlocking { FreshSfuTokenRequest(manager, 7, manager.generation.get()).run() }
        EnginePage.lastCommand(manager)!!.let { assertEquals("reconnect_sfu", it.getString("cmd")); assertEquals("new", it.getString("voiceToken")) }
        runBlocking { FreshSfuTokenRequest(manager, 7, manager.generation.get() - 1).run() }
        assertEquals("reconnect_sfu", EnginePage.lastCommand(manager)!!.getString("cmd"))
        manager.onFetchVoiceToken = { null }
        runBlocking { FreshSfuTokenRequest(manager, 7, manager.generation.get()).run() }
        assertEquals("start_p2p", EnginePage.lastCommand(manager)!!.getString("cmd"))

        // After the session ends nothing more starts.
        manager.stopSession()
        assertFalse(manager.isActiveSession.get())
        assertEquals("leave", startChannel(reply("sfu", "https://sfu.example", "tok"))!!.getString("cmd"))
        assertEquals("", manager.currentTransport)
    }

    @Test
    fun signalsGoToTheDmCallbackOrTheChannelRelayOfTheirOwnSession() {
        // A DM call's signal goes to the DM callback with its call id.
        val dmSignal = CompletableFuture<String>()
        manager.startSession(channelId = 0, selfUserId = 1, participants = listOf(alice, bob), dmCallId = 9,
            dmSignal = { callId, to, type, sig -> dmSignal.complete("$callId $to $type ${sig.getString("sdp")}") })
        EnginePage.call(manager, "onSignal", manager.generation.get(), 2, "offer", JSONObject().put("sdp", "x").toString())
        assertEquals("9 2 offer x", dmSignal.get(5, TimeUnit.SECONDS))

        // A channel's signal goes through the relay with the channel id; one the page sent for an
        // older session is not relayed.
        val relayed = CompletableDeferred<String>()
        val count = AtomicInteger()
        manager.onFetchVoiceToken = { null }
        manager.onSendP2PSignal = { ch, to, type, _ -> count.incrementAndGet(); relayed.complete("$ch $to $type") }
        manager.startSession(channelId = 7, selfUserId = 1, participants = listOf(alice, bob))
        EnginePage.call(manager, "onSignal", manager.generation.get() - 1, 2, "offer", "{}")
        EnginePage.call(manager, "onSignal", manager.generation.get(), 2, "answer", "{}")
        assertEquals("7 2 answer", runBlocking { relayed.await() })
        Thread.sleep(200)
        assertEquals(1, count.get())
    }
}
