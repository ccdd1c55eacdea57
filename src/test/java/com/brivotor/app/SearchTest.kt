/*
 * Drives the real app under Robolectric and Compose against the stub server to check the
 * server-wide search, the direct-message search, the jump from a found message or a mention into
 * its channel or chat, and how media entries are picked from attachments. Each test first seeds
 * accounts, servers and messages through StubServer calls. It then calls start() to launch
 * MainActivity signed in as the lazily created account, and only after that taps and types through
 * AppDriver. Assertions read either the screen texts or the AppViewModel state taken from the live
 * activity by vm(), which needs start() to have set the scenario first.
 */
package com.brivotor.app

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brivotor.app.model.ChatMessage
import com.brivotor.app.network.BrivotorApi
import com.brivotor.app.testing.AppDriver
import com.brivotor.app.testing.StubServer
import com.brivotor.app.ui.screens.mediaEntriesOf
import com.brivotor.app.viewmodel.AppViewModel
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The server and DM universal searches, and the jump from a mention, against the stub server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SearchTest {
    /**
     * The rule starts with no content of its own because AppDriver launches the activity itself,
     * so the rule serves only to find, wait on and click semantics nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = AppDriver(rule)
    /**
     * Built on first use with the test application's context; its saveToken stores the token the
     * launched app then signs in with.
     */
    private val api by lazy { BrivotorApi(ApplicationProvider.getApplicationContext<Application>()) }

    /** Me, signed in on the phone. */
    private val me by lazy { StubServer.newAccount("ben").also { api.saveToken(it.token) } }

    /**
     * Stays null until start() runs. closeTheApp closes only what was launched, and the !! in vm()
     * throws if vm() is called before start().
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Closes the activity after each test, so the next test's launch begins with a fresh screen
     * and view model.
     */
    @After
    fun closeTheApp() {
        scenario?.close()
    }

    private fun start() {
        // Reading the id forces the lazy account to be created and its token saved before the
        // launch, so the app opens signed in even in a test that never used this account earlier.
        me.id
        scenario = app.launch()
    }

    private fun vm(): AppViewModel {
        lateinit var vm: AppViewModel
        // ViewModelProvider on the activity returns the same AppViewModel the screens use, so its
        // state matches what is shown. onActivity runs the block before returning, so vm is set by
        // the time it is returned.
        scenario!!.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        return vm
    }

    /** The owner's server with me in it; returns the id of its channel "genel". */
    private fun serverWithMe(owner: StubServer.Account): Int {
        // The owner creates the server, and the signed-in account then joins with the invite code
        // found in the create response. The channel list is read with the owner's token, and first
        // throws if no channel is named "genel".
        val created = StubServer.post(owner.token, "servers/create.php", JSONObject().put("name", "Kulüp"))
        val serverId = created.getInt("server_id")
        StubServer.post(me.token, "servers/join.php", JSONObject().put("server_id", serverId).put("invite_code", created.getJSONObject("server").getString("invite_code")))
        val channels = StubServer.get(owner.token, "servers/channels.php?server_id=$serverId").getJSONArray("channels")
        return (0 until channels.length()).map { channels.getJSONObject(it) }.first { it.getString("name") == "genel" }.getInt("id")
    }

    /**
     * Returns the stub's JSON response; the mention test reads the new message's id from it.
     */
    private fun say(user: StubServer.Account, channelId: Int, content: String) =
        StubServer.post(user.token, "channels/messages.php", JSONObject().put("channel_id", channelId).put("content", content))

    /** A conversation I opened with the user (so it is no request of mine). */
    private fun conversationWith(other: StubServer.Account): Int =
        StubServer.post(me.token, "dm/conversations.php", JSONObject().put("action", "open").put("user_id", other.id)).getJSONObject("conversation").getInt("id")

    /**
     * Posts as `from`, so the other party writes into a conversation the signed-in account opened.
     * Returns the created message object, whose id the older-pages test keeps.
     */
    private fun dm(from: StubServer.Account, conversationId: Int, content: String) =
        StubServer.post(from.token, "dm/messages.php", JSONObject().put("conversation_id", conversationId).put("content", content)).getJSONObject("message")

    @Test
    fun searchTheServerThenJumpToAFoundMessage() {
        val owner = StubServer.newAccount("sahip")
        val genel = serverWithMe(owner)
        say(owner, genel, "Toplantı notları hazır")
        say(owner, genel, "Başka bir konu")
        // Both messages exist before the launch, so the first load of the server already holds
        // them.
        start()
        app.tap("Sunucuda Ara")
        // Only the first of the two messages contains the word, which is why the result count must
        // read 1.
        app.type("Sunucuda ara", "notları")
        app.tap("Bul")
        app.waitFor("SONUÇLAR (1)")
        // Tapping the result leaves the search and opens the channel; the text naming #genel only
        // shows once the channel is open.
        app.tap("Toplantı notları hazır")
        app.waitFor("#genel kanalına")
        // The flag in the view model confirms the search screen was dismissed rather than just
        // hidden behind the channel.
        assertFalse(vm().state.value.showServerSearchScreen)
    }

    @Test
    fun theChannelsTabShowsChannelCardsThatOpenTheirChannel() {
        serverWithMe(StubServer.newAccount("kanal"))
        start()
        app.tap("Sunucuda Ara")
        app.tap("Kanallar")
        // The index picks the second node with this text, because the same channel name also shows
        // outside the channels tab.
        app.tap("genel", 2)
        app.waitFor("#genel kanalına")
        assertFalse(vm().state.value.showServerSearchScreen)
    }

    /** The words and the filter go together; a second filter of the same kind replaces the first. */
    @Test
    fun serverSearchJoinsTheWordsWithOneFilterOfAKind() {
        val owner = StubServer.newAccount("klip")
        val genel = serverWithMe(owner)
        // One attachment ends in an image extension and the next in a video extension, while the
        // third message has none, so all three contain the word but differ in kind.
        StubServer.post(owner.token, "channels/messages.php", JSONObject().put("channel_id", genel).put("content", "Klip resmi").put("attachment_url", "https://app.example/1.png"))
        StubServer.post(owner.token, "channels/messages.php", JSONObject().put("channel_id", genel).put("content", "Klip videosu").put("attachment_url", "https://app.example/uploads/8/a.mp4"))
        say(owner, genel, "Klip yazısı")
        start()
        app.tap("Sunucuda Ara")
        app.tap("Filtreler")
        // Opening the filters twice and picking the video content filter after the image one tests
        // replacement: of the three messages with the word, only the video one matches both,
        // giving one result.
        app.tap("İçerik: Resim")
        app.tap("Filtreler")
        app.tap("İçerik: Video")
        app.type("Sunucuda ara", "klip")
        app.tap("Bul")
        app.waitFor("SONUÇLAR (1)")
        app.waitFor("Klip videosu")
        // The image filter's chip is gone, so the second filter of the same kind replaced the
        // first instead of being added to it.
        assertFalse(app.isShowing("İçerik: Resim"))
    }

    @Test
    fun searchDirectMessagesThenJumpToAFoundMessage() {
        val gul = StubServer.newAccount("gul")
        val ali = StubServer.newAccount("ali")
        // Each account writes into a conversation the signed-in account opened, so neither is a
        // pending request, and both messages contain the word, giving two results.
        dm(gul, conversationWith(gul), "Bilet saat yedide")
        dm(ali, conversationWith(ali), "Bilet bende")
        start()
        app.tap("Mesajlar")
        app.tap("Mesajlarda Ara")
        app.type("Mesajlarda ara", "bilet")
        app.tap("Bul")
        app.waitFor("SONUÇLAR (2)")
        // The second: the first is the conversation's last message in the list beneath the search.
        app.tap("Bilet saat yedide", 2)
        // This text only appears once the chat with the first account is open.
        app.waitFor("@${gul.name} kişisine mesaj gönder")
        // The open chat's recipient is the account that wrote the found message, not the other
        // one.
        assertEquals(gul.id, vm().state.value.activeDm?.recipientId)
    }

    @Test
    fun aMentionOnTheNotificationsScreenOpensItsChannelAtTheMessage() {
        val owner = StubServer.newAccount("anan")
        val genel = serverWithMe(owner)
        // The mention's id is kept to check later that the jump loaded that very message; another
        // message is posted after it so it is not simply the latest.
        val mention = say(owner, genel, "@${me.name} yarın gel").getJSONObject("message").getInt("id")
        say(owner, genel, "Sonraki mesaj")
        start()
        // The inbox looks through the servers listed, so they load first.
        app.waitFor("genel")
        app.tap("Bildirimler")
        // The notification row's text is built from the author's name and the message content.
        app.tap("${owner.name}: @${me.name} yarın gel")
        app.waitFor("#genel kanalına")
        val state = vm().state.value
        assertFalse(state.showNotificationsScreen)
        assertEquals(genel, state.activeChannel?.id)
        // The channel's loaded messages must include the mentioned one, so the jump landed at the
        // message and not just in the channel.
        assertTrue(state.channelMessages.any { it.id == mention })
    }

    /** An image or a video by its file name, else by the type the message declares; other files are no media. */
    @Test
    fun mediaKindsComeFromTheFileNameThenTheDeclaredType() {
        // Only the id, the declared attachment type and the attachment URLs vary; every other
        // field is fixed filler.
        fun msg(id: Int, type: String?, vararg urls: String) =
            ChatMessage(id = id, channelId = 1, userId = 1, username = "u", displayName = "U", avatarUrl = "", content = "", attachmentUrls = urls.toList(), attachmentType = type)
        val entries = mediaEntriesOf(
            listOf(
                msg(1, "file", "https://app.example/a.PNG?x=1", "https://app.example/klip.mov", "https://app.example/rapor.pdf"),
                msg(2, "video", "https://app.example/uploads/akis"),
                msg(3, "file", "https://app.example/uploads/belge"),
            ),
        )
        // Traced: message 1 yields its .PNG link as an image, despite the upper case and the
        // query, then its .mov link as a video, and its .pdf is dropped. Message 2 has no
        // extension, so its declared "video" type makes it a video. Message 3 has no extension and
        // declares "file", so it yields nothing. The entries keep message and attachment order.
        assertEquals(
            listOf("https://app.example/a.PNG?x=1" to false, "https://app.example/klip.mov" to true, "https://app.example/uploads/akis" to true),
            entries.map { it.mediaUrl to it.isVideo },
        )
    }

    /** Opened from a chat's profile pane, the search covers that conversation only; nobody else's conversation can be searched. */
    @Test
    fun aSearchOpenedFromAChatCoversOnlyThatConversation() {
        val gul = StubServer.newAccount("gul")
        val ali = StubServer.newAccount("ali")
        val withGul = conversationWith(gul)
        dm(gul, withGul, "Gül yazdı")
        dm(ali, conversationWith(ali), "Ali yazdı")
        start()
        app.tap("Mesajlar")
        // Opens the chat by tapping the other user's name in the message list.
        app.tap(gul.name)
        app.tap("Sohbet bilgileri")
        app.tap("Sohbette Medya, Dosya & Bağlantı Ara")
        app.tap("Yeni")
        app.waitFor("Gül yazdı")
        // The message in the other conversation contains the same word but must not appear, since
        // the search is limited to this chat.
        assertFalse(app.isShowing("Ali yazdı"))
        val stranger = StubServer.newAccount("yabanci")
        // A third account that is in neither conversation calls the search endpoint for this
        // conversation directly. StubServer.get throws when the stub returns an error, so a
        // failure means the stub refused the search.
        assertTrue(runCatching { StubServer.get(stranger.token, "dm/search.php?conversation_id=$withGul&q=yazdı") }.isFailure)
    }

    /** A found message older than the chat's first page is reached by loading the pages before it. */
    @Test
    fun jumpingToAnOldDirectMessageLoadsTheOlderPages() {
        val gul = StubServer.newAccount("gul")
        val conversation = conversationWith(gul)
        val first = dm(gul, conversation, "En eski mesaj").getInt("id")
        // Sixty newer messages push the oldest one out of the chat's first page, so reaching it
        // needs the older pages.
        repeat(60) { dm(gul, conversation, "Mesaj $it") }
        start()
        app.tap("Mesajlar")
        app.tap("Mesajlarda Ara")
        app.type("Mesajlarda ara", "eski")
        app.tap("Bul")
        app.waitFor("SONUÇLAR (1)")
        app.tap("En eski mesaj")
        // The condition holds only once the chat has loaded back far enough to show the oldest
        // message.
        app.waitWhileTimePasses { app.isShowing("En eski mesaj") }
    }

    /** While the DM search loads, its media tab shows the grid's skeleton, and says it found no media only after. */
    @Test
    fun theMediaTabShowsItsSkeletonUntilTheSearchIsDone() {
        start()
        app.tap("Mesajlar")
        // The stub answers slowly inside this block, so the assertions in it run while the DM
        // search is still loading.
        StubServer.slow(1500) {
            app.tap("Mesajlarda Ara")
            // At least one node carries the loading content description, which means the media
            // grid's skeleton is on screen.
            assertTrue(rule.onAllNodes(hasContentDescription("Yükleniyor...")).fetchSemanticsNodes().isNotEmpty())
            assertFalse(app.isShowing("Medya bulunamadı."))
        }
        // Once the block ends, the search finishes with no direct messages seeded, so the
        // empty-media text appears and the skeleton is gone.
        app.waitFor("Medya bulunamadı.")
        assertFalse(app.isShowing("Yükleniyor..."))
    }
}
