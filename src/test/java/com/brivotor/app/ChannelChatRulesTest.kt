/*
 * Checks the rules channel chat depends on, against the stub server. Covered are slowmode and
 * timeouts holding a member on the phone, the owner's exemption, poll totals and percentages,
 * unread marks on channels, and search filters. Each test first calls server(), which stores the
 * new server's id in serverId for the helpers that follow. Other members act directly through
 * StubServer, and the phone is driven through AppDriver. Reading me creates the signed-in account
 * and saves its token. The running activity is kept in scenario so that openChannel can reuse it
 * and the @After hook can close it.
 */
package com.brivotor.app

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brivotor.app.network.BrivotorApi
import com.brivotor.app.testing.AppDriver
import com.brivotor.app.testing.StubServer
import com.brivotor.app.ui.screens.pollPercent
import com.brivotor.app.viewmodel.AppViewModel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules channel chat rests on: slowmode and who it spares, poll totals, unread channels, search filters. */
@RunWith(RobolectricTestRunner::class)
class ChannelChatRulesTest {
    /**
     * An empty rule launches no activity itself; the app is started later through app.launch in
     * openChannel.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = AppDriver(rule)
    private val api by lazy { BrivotorApi(ApplicationProvider.getApplicationContext<Application>()) }
    /**
     * The first read creates the account on the stub server and saves its token through api, so an
     * app launched after that opens signed in as this account.
     */
    private val me by lazy { StubServer.newAccount("kural").also { api.saveToken(it.token) } }
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * Set by server(); the slowmode and search requests read it, so it stays 0 until server() has
     * run.
     */
    private var serverId = 0

    @After
    fun closeTheApp() {
        scenario?.close()
    }

    /**
     * Reads each index with getJSONObject, which throws if any element is not an object.
     */
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    /** The owner's server with the members; returns its channels by name. */
    private fun server(owner: StubServer.Account, vararg members: StubServer.Account): Map<String, Int> {
        // Creates the server, joins every member with its invite code, then maps each channel name
        // to its id as the owner sees it; when two channels share a name, associate keeps the
        // later one.
        val created = StubServer.post(owner.token, "servers/create.php", JSONObject().put("name", "Kurallar"))
        serverId = created.getInt("server_id")
        val code = created.getJSONObject("server").getString("invite_code")
        members.forEach { StubServer.post(it.token, "servers/join.php", JSONObject().put("server_id", serverId).put("invite_code", code)) }
        return StubServer.get(owner.token, "servers/channels.php?server_id=$serverId").getJSONArray("channels").objects()
            .associate { it.getString("name") to it.getInt("id") }
    }

    /**
     * The extra object is mutated: channel_id and content are put into it, and it is sent as the
     * body. The default is evaluated on each call, so calls without extra never share an object.
     */
    private fun say(user: StubServer.Account, channelId: Int, content: String, extra: JSONObject = JSONObject()): JSONObject =
        StubServer.post(user.token, "channels/messages.php", extra.put("channel_id", channelId).put("content", content)).getJSONObject("message")

    /**
     * Reads the first 100 messages as the given user, so tests check what the server actually
     * stored rather than what the screen shows.
     */
    private fun contents(user: StubServer.Account, channelId: Int) =
        StubServer.get(user.token, "channels/messages.php?channel_id=$channelId&limit=100").getJSONArray("messages").objects().map { it.getString("content") }

    /**
     * A POST carrying "_method" PUT updates the channel; the body always sends the name "genel"
     * along with the new slowmode seconds.
     */
    private fun slowmode(owner: StubServer.Account, channelId: Int, seconds: Int) = StubServer.post(
        owner.token,
        "servers/channels.php",
        JSONObject().put("_method", "PUT").put("action", "update").put("server_id", serverId).put("channel_id", channelId).put("name", "genel").put("slowmode_seconds", seconds),
    )

    private fun openChannel(name: String) {
        // Reading me before the first launch makes sure the token is saved before the app reads
        // it.
        me.id
        // Launches only when no activity is running yet, so a second call opens another channel in
        // the same app.
        scenario = scenario ?: app.launch()
        app.tap(name)
        // The composer hint names the channel, so waiting for it confirms that the right chat
        // opened.
        app.waitFor("#$name kanalına")
    }

    private fun send(text: String) {
        // onNode expects exactly one matching node, which means the chat's composer must be the
        // only text field on screen.
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
        app.tap("Gönder")
    }

    @Test
    fun aMemberIsHeldByAKnownSlowmodeWithoutAskingTheServer() {
        val owner = StubServer.newAccount("yavas")
        val genel = server(owner, me).getValue("genel")
        slowmode(owner, genel, 30)
        openChannel("genel")
        app.waitFor("(yavaş mod 30 sn)")
        send("Bir")
        app.waitFor("Bir")
        app.waitFor("Yavaş mod: #genel kanalına")
        send("İki")
        app.waitFor("saniye sonra yeniden yazabilirsin.")
        assertEquals(listOf("Bir"), contents(owner, genel))
    }

    @Test
    fun aTimedOutMemberIsRefusedThenHeldWithoutAsking() {
        val owner = StubServer.newAccount("sustur")
        val genel = server(owner, me).getValue("genel")
        StubServer.post(owner.token, "servers/moderation.php", JSONObject().put("server_id", serverId).put("action", "timeout").put("user_id", me.id).put("minutes", 10))
        openChannel("genel")
        send("Merhaba")
        app.waitFor("Zaman aşımı uygulandığı için şu anda mesaj gönderemezsin.")
        app.waitFor("Zaman aşımındasın: #genel kanalına şimdilik yazamazsın")
        app.letTimePass(4_000)
        send("Yine ben")
        app.waitFor("Zaman aşımındasın: 5 dakika sonra yeniden yazabilirsin.")
        assertEquals(emptyList<String>(), contents(owner, genel))
    }

    @Test
    fun theOwnerIsNotHeldBySlowmode() {
        val genel = server(me).getValue("genel")
        slowmode(me, genel, 30)
        openChannel("genel")
        send("Bir")
        app.waitFor("Bir")
        send("İki")
        app.waitFor("İki")
        assertEquals(listOf("Bir", "İki"), contents(me, genel))
    }

    @Test
    fun pollTotalsCountEachVoterOnceAndOneChoicePollsMoveTheVote() {
        val owner = StubServer.newAccount("oylama")
        val genel = server(owner, me).getValue("genel")
        // Creates a poll with the two options, Saturday and Sunday, and returns the poll message's
        // id.
        fun poll(question: String, multiple: Boolean) = StubServer.post(
            owner.token,
            "channels/poll.php",
            JSONObject().put("action", "create").put("channel_id", genel).put("question", question).put("options", JSONArray(listOf("Cumartesi", "Pazar"))).put("allow_multiple", multiple),
        ).getJSONObject("message").getInt("id")
        // Votes as the owner and returns the updated poll object from the answer.
        fun vote(messageId: Int, option: Int) = StubServer.post(
            owner.token,
            "channels/poll.php",
            JSONObject().put("action", "vote").put("channel_id", genel).put("message_id", messageId).put("option_id", option),
        ).getJSONObject("message").getJSONObject("poll")

        val single = poll("Tek gün?", false)
        vote(single, 0)
        // In a one-choice poll a second vote moves the first: option 0 goes back to 0 votes,
        // option 1 has 1, and total_votes stays 1.
        val moved = vote(single, 1)
        assertEquals(listOf(0, 1), moved.getJSONArray("options").objects().map { it.getInt("votes") })
        assertEquals(1, moved.getInt("total_votes"))

        val multi = poll("Hangi günler?", true)
        vote(multi, 0)
        vote(multi, 1)
        openChannel("genel")
        // The owner chose both days, I choose Saturday: two voters, Saturday 2 of 2, Sunday 1 of 2.
        app.waitFor("Hangi günler?")
        // Both polls show the same option texts, so onLast picks Saturday in the newer,
        // many-choice poll.
        rule.onAllNodes(hasText("Cumartesi", substring = true)).onLast().performClick()
        // The "2 oy" label counts voters, not votes: the owner's two choices and my one make three
        // votes but two voters.
        app.waitFor("2 oy")
        // Percentages are taken over voters: Saturday 2/2 = 100 and Sunday 1/2 = 50. Taken over
        // the three votes they would be 67 and 33 instead.
        assertTrue(app.screenTexts().toString(), app.screenTexts().containsAll(listOf("Cumartesi %100", "Pazar %50")))
        // 0 of 0 gives 0 rather than dividing by zero; 1/3 = 33.3 rounds to 33 and 2/3 = 66.7
        // rounds to 67.
        assertEquals(listOf(0, 33, 67, 100), listOf(pollPercent(0, 0), pollPercent(1, 3), pollPercent(2, 3), pollPercent(4, 4)))
    }

    @Test
    fun aMessageElsewhereMarksItsChannelUnreadAndItOpensAtTheNewMessages() {
        val owner = StubServer.newAccount("okunmamis")
        val channels = server(owner, me)
        // The new channel is added after the map was built, so its id is looked up separately.
        StubServer.post(owner.token, "servers/channels.php", JSONObject().put("server_id", serverId).put("name", "duyuru"))
        val duyuru = StubServer.get(owner.token, "servers/channels.php?server_id=$serverId").getJSONArray("channels").objects()
            .first { it.getString("name") == "duyuru" }.getInt("id")
        say(owner, duyuru, "Eski duyuru")
        openChannel("duyuru")
        app.tap("Geri")
        openChannel("genel")
        val vm = lateinitVm()
        say(owner, duyuru, "Yeni duyuru")
        // Waits on the view model's state, because the mark comes from a message that arrives
        // while another channel is open.
        rule.waitUntil(20_000) { duyuru in vm.state.value.unreadChannelIds }
        // The new message marks its channel unread without switching the open channel away from
        // genel.
        assertEquals(channels.getValue("genel"), vm.state.value.activeChannel?.id)
        app.tap("Geri")
        openChannel("duyuru")
        app.waitFor("Yeni Mesajlar")
        assertTrue(duyuru !in vm.state.value.unreadChannelIds)
        val texts = app.screenTexts()
        // The divider sits after the message already seen, so the new message shows below it.
        assertTrue(texts.toString(), texts.indexOfFirst { it.contains("Eski duyuru") } < texts.indexOf("Yeni Mesajlar"))
    }

    /**
     * Gets the activity's own AppViewModel, so its state is the one the screen draws. onActivity
     * runs the block before returning, so vm is set on return. scenario must be non-null.
     */
    private fun lateinitVm(): AppViewModel {
        lateinit var vm: AppViewModel
        scenario!!.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        return vm
    }

    @Test
    fun searchFiltersKeepOnlyTheMessagesAsked() {
        val owner = StubServer.newAccount("arama")
        val genel = server(owner, me).getValue("genel")
        // The fixture has an image, a file with empty text, a video, a link in text, a mention, a
        // near-miss mention, a pin and a thread holding one more image.
        val image = say(owner, genel, "Fotoğraf", JSONObject().put("attachment_url", "https://app.example/1.png").put("attachment_type", "image")).getInt("id")
        val file = say(owner, genel, "", JSONObject().put("attachment_url", "https://app.example/uploads/9/rapor.pdf").put("attachment_type", "file")).getInt("id")
        val video = say(owner, genel, "Klip", JSONObject().put("attachment_url", "https://app.example/uploads/8/klip.mp4").put("attachment_type", "video")).getInt("id")
        val link = say(owner, genel, "Şuna bak https://example.org/yazi").getInt("id")
        val mention = say(owner, genel, "@${me.name} toplantıya gel").getInt("id")
        say(owner, genel, "@${me.name}x başka biri")
        StubServer.post(owner.token, "channels/pins.php", JSONObject().put("action", "pin").put("channel_id", genel).put("message_id", link))
        val thread = StubServer.post(owner.token, "channels/threads.php", JSONObject().put("action", "create").put("channel_id", genel).put("message_id", image))
            .getJSONObject("thread").getInt("id")
        val inThread = say(owner, thread, "Konuda bir fotoğraf daha", JSONObject().put("attachment_url", "https://app.example/2.png").put("attachment_type", "image")).getInt("id")

        // Searches as me and returns the matching ids in the order the server gives.
        fun found(query: String) = StubServer.get(me.token, "channels/search.php?$query").getJSONArray("messages").objects().map { it.getInt("id") }
        // A channel_id search stays in genel, so the image posted inside the thread is left out.
        assertEquals(listOf(image), found("channel_id=$genel&has=image"))
        // A server-wide search includes the thread, with the newer thread image first.
        assertEquals(listOf(inThread, image), found("server_id=$serverId&has=image&limit=50"))
        assertEquals(listOf(file), found("server_id=$serverId&has=file"))
        assertEquals(listOf(video), found("server_id=$serverId&has=video"))
        // Only the text link matches; the attachment URLs of the image, file and video do not
        // count as links.
        assertEquals(listOf(link), found("server_id=$serverId&has=link"))
        assertEquals(listOf(link), found("server_id=$serverId&pinned=1"))
        // The mention filter matches the exact name, so the message addressed to the name followed
        // by x is not found.
        assertEquals(listOf(mention), found("server_id=$serverId&mentions=${me.name}&limit=20"))
        // The lowercase query finds the capitalized "Konuda", so the text match ignores case.
        assertEquals(listOf(inThread), found("server_id=$serverId&q=konuda"))
        // Seven messages were posted: image, file, video, link, mention, near-miss and the thread
        // image. Creating the thread and pinning add none.
        assertEquals(7, found("server_id=$serverId&after=2020-01-01&limit=50").size)
        assertEquals(emptyList<Int>(), found("server_id=$serverId&after=2999-01-01"))
        // With limit=1 only the newest message, the one in the thread, is returned.
        assertEquals(listOf(inThread), found("server_id=$serverId&after=2020-01-01&limit=1"))
    }
}
