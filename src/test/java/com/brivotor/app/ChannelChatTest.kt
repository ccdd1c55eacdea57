package com.brivotor.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brivotor.app.network.BrivotorApi
import com.brivotor.app.testing.AppDriver
import com.brivotor.app.testing.StubServer
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** A channel's chat in the servers tab against the stub server; other members act through StubServer. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChannelChatTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = AppDriver(rule)
    private val api by lazy { BrivotorApi(ApplicationProvider.getApplicationContext<Application>()) }

    private class User(val name: String, val token: String) {
        val id by lazy { StubServer.userId(token) }
    }

    private fun newUser(prefix: String): User {
        val name = StubServer.uniqueName(prefix)
        return User(name, StubServer.createAccount(name))
    }

    /** Me, signed in on the phone. */
    private val me by lazy { newUser("ben").also { api.saveToken(it.token) } }

    private var serverId = 0
    private var genel = 0

    /** The owner's server "Kulüp" with the members in it; its text channel "genel" is the one used. */
    private fun server(owner: User, vararg members: User) {
        val created = StubServer.post(owner.token, "servers/create.php", JSONObject().put("name", "Kulüp"))
        serverId = created.getInt("server_id")
        val code = created.getJSONObject("server").getString("invite_code")
        members.forEach { StubServer.post(it.token, "servers/join.php", JSONObject().put("server_id", serverId).put("invite_code", code)) }
        genel = channels(owner).first { it.getString("name") == "genel" }.getInt("id")
    }

    private fun channels(user: User) = StubServer.get(user.token, "servers/channels.php?server_id=$serverId").getJSONArray("channels").objects()

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    private fun say(user: User, content: String, channelId: Int = genel): JSONObject =
        StubServer.post(user.token, "channels/messages.php", JSONObject().put("channel_id", channelId).put("content", content)).getJSONObject("message")

    private fun messages(user: User, channelId: Int = genel) =
        StubServer.get(user.token, "channels/messages.php?channel_id=$channelId&limit=100").getJSONArray("messages").objects()

    private fun setSlowmode(owner: User, seconds: Int) {
        val body = JSONObject().put("_method", "PUT").put("action", "update").put("server_id", serverId).put("channel_id", genel)
            .put("name", "genel").put("slowmode_seconds", seconds)
        StubServer.post(owner.token, "servers/channels.php", body)
    }

    private var scenario: ActivityScenario<MainActivity>? = null

    /** Starts the app and opens "genel". */
    private fun openGenel(): ActivityScenario<MainActivity> {
        me.id
        val started = app.launch().also { scenario = it }
        app.tap("genel")
        app.waitFor("#genel kanalına")
        return started
    }

    /** A test's activity left open would keep the next test's screen from settling. */
    @After
    fun closeTheApp() {
        scenario?.close()
    }

    /** Writes into the composer (whose hint names the channel, and a slowmode wait) and sends. */
    private fun send(text: String, channel: String = "genel") {
        app.waitFor("#$channel kanalına")
        rule.onNode(hasSetTextAction() and hasText("#$channel kanalına", substring = true)).performTextReplacement(text)
        app.tap("Gönder")
    }

    @Test
    fun openAChannelAndSeeAnotherMembersMessage() {
        val owner = newUser("sahip")
        server(owner, me)
        say(owner, "Toplantı cuma akşamı")
        openGenel()
        app.waitFor("Toplantı cuma akşamı")
        assertTrue(app.isShowing(owner.name))
    }

    @Test
    fun sendTextThenAReplyThenAFile() {
        val owner = newUser("ayse")
        server(owner, me)
        val question = say(owner, "Kim geliyor?")
        val file = File.createTempFile("liste", ".txt").apply { writeText("katılanlar\n") }
        val scenario = openGenel()
        send("Merhaba herkese")
        app.waitFor("Merhaba herkese")
        app.longPress("Kim geliyor?")
        app.tap("Yanıtla")
        app.waitFor("${owner.name} kişisine yanıt veriliyor")
        send("Ben geliyorum")
        app.waitFor("${owner.name}: Kim geliyor?")
        app.tap("Dosya ekle")
        scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            val request = shadow.nextStartedActivityForResult
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        app.waitFor(file.name)
        app.tap("Gönder")
        app.waitFor("dosya.bin")
        val sent = messages(owner).drop(1)
        assertEquals(listOf("Merhaba herkese", "Ben geliyorum", ""), sent.map { it.getString("content") })
        assertEquals(question.getInt("id"), sent[1].getInt("reply_to_id"))
        assertTrue(sent[2].getString("attachment_url").endsWith("/dosya.bin"))
        assertEquals("file", sent[2].getString("attachment_type"))
    }

    @Test
    fun slowmodeRefusesASecondMessageUntilItsTimeHasPassed() {
        val owner = newUser("mod")
        server(owner, me)
        openGenel()
        // Slowmode starts after the channel was opened, so the phone learns it from the refusal.
        setSlowmode(owner, 2)
        send("Birinci")
        app.waitFor("Birinci")
        send("İkinci")
        app.waitFor("saniye sonra yeniden yazabilirsin.")
        assertEquals(listOf("Birinci"), messages(owner).map { it.getString("content") })
        Thread.sleep(2_100)
        app.letTimePass(4_000)
        send("Üçüncü")
        app.waitFor("Üçüncü")
        assertEquals(listOf("Birinci", "Üçüncü"), messages(owner).map { it.getString("content") })
    }
}
