/*
 * Exercises the Messages tab against the stub server. Each test makes one or more fresh accounts,
 * builds conversations and messages as them through StubServer, then launches the app signed in as
 * me. It checks both the screen and what the server stored. The helpers wrap the dm endpoints and
 * return raw JSON. The message arrays are read oldest first, and the conversation list is read as
 * the app orders it. closeTheApp closes each test's activity afterwards.
 */
package com.brivotor.app

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brivotor.app.network.BrivotorApi
import com.brivotor.app.testing.AppDriver
import com.brivotor.app.testing.StubServer
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The tests use token, id and name from each account.
 */
private typealias User = StubServer.Account

/** The MESSAGES tab against the stub server: a second user acts through StubServer with its token. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DmFlowTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = AppDriver(rule)
    private val api by lazy { BrivotorApi(ApplicationProvider.getApplicationContext<Application>()) }

    private fun newUser(prefix: String) = StubServer.newAccount(prefix)

    /** Me, signed in on the phone. */
    private val me by lazy { newUser("ben").also { api.saveToken(it.token) } }

    /**
     * The first account opens the conversation. When the other user starts it, it shows for me
     * under message requests.
     */
    private fun conversationWith(from: User, to: User): Int =
        StubServer.post(from.token, "dm/conversations.php", JSONObject().put("action", "open").put("user_id", to.id))
            .getJSONObject("conversation").getInt("id")

    private fun send(from: User, conversationId: Int, content: String): JSONObject =
        StubServer.post(from.token, "dm/messages.php", JSONObject().put("conversation_id", conversationId).put("content", content))
            .getJSONObject("message")

    /**
     * The tests take index 0 as the oldest and the last index as the newest of these up to 50
     * messages.
     */
    private fun messages(user: User, conversationId: Int): JSONArray =
        StubServer.get(user.token, "dm/messages.php?conversation_id=$conversationId&limit=50").getJSONArray("messages")

    private fun listed(user: User): JSONArray = StubServer.get(user.token, "dm/conversations.php").getJSONArray("conversations")

    private var scenario: ActivityScenario<MainActivity>? = null

    private fun start(): ActivityScenario<MainActivity> {
        // Reading me.id forces the lazy account, so the token is saved before the app launches.
        me.id
        val started = app.launch().also { scenario = it }
        app.tap("Mesajlar")
        return started
    }

    /** A test's activity left open would keep the next test's screen from settling. */
    @After
    fun closeTheApp() {
        scenario?.close()
    }

    @Test
    fun openADmAnotherUserStartedAndSeeTheirMessage() {
        val other = newUser("veli")
        val conversation = conversationWith(other, me)
        send(other, conversation, "Merhaba, yarın buluşalım mı?")
        app.waitForRealtime(start())
        app.waitFor("MESAJ İSTEKLERİ (1)")
        app.tap(other.name)
        app.waitFor("Merhaba, yarın buluşalım mı?")
        // Their next message arrives in the open DM with the message ping, played on the speaker.
        val played = AtomicBoolean()
        // Any non-empty write to an AudioTrack counts as the ping. The listener is added before
        // the second message is sent.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> if (data.isNotEmpty()) played.set(true) }
        send(other, conversation, "Saat yedi uygun mu?")
        app.waitFor("Saat yedi uygun mu?")
        app.waitWhileTimePasses { played.get() }
    }

    @Test
    fun sendTextThenAReply() {
        val other = newUser("ayla")
        val conversation = conversationWith(other, me)
        // The question's id is kept so it can be compared with the reply's reply_to_id.
        val question = send(other, conversation, "Toplantı saat kaçta?")
        start()
        app.tap(other.name)
        // The composer is found by its placeholder, which names the recipient.
        app.type("@${other.name} kişisine mesaj gönder", "Birazdan söylerim")
        app.tap("Gönder")
        app.waitFor("Birazdan söylerim")
        app.longPress("Toplantı saat kaçta?")
        app.tap("Yanıtla")
        app.waitFor("${other.name} kişisine yanıt veriliyor")
        app.type("@${other.name} kişisine mesaj gönder", "Saat üçte")
        app.tap("Gönder")
        // The sent reply shows its quoted message as "name: text".
        app.waitFor("${other.name}: Toplantı saat kaçta?")
        val sent = messages(other, conversation).let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) } }
        // The server holds all three messages in this order. Only the last one points back at the
        // question.
        assertEquals(listOf("Toplantı saat kaçta?", "Birazdan söylerim", "Saat üçte"), sent.map { it.getString("content") })
        assertEquals(question.getInt("id"), sent.last().getInt("reply_to_id"))
        assertTrue(sent[1].isNull("reply_to_id"))
    }

    @Test
    fun sendAVoiceMessage() {
        val other = newUser("sesli")
        val conversation = conversationWith(me, other)
        // Recording needs RECORD_AUDIO before launch.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        start()
        app.tap(other.name)
        app.tap("Sesli mesaj kaydet")
        app.waitFor("Ses kaydediliyor")
        app.tap("Sesli mesajı gönder")
        // "0:01" is the duration the sent voice message shows.
        app.waitFor("0:01")
        val last = messages(other, conversation).let { it.getJSONObject(it.length() - 1) }
        assertEquals("audio", last.getString("attachment_type"))
        assertTrue(last.getString("attachment_url").endsWith(".m4a"))
    }

    @Test
    fun sendAFileFromTheDevice() {
        val other = newUser("cem")
        val conversation = conversationWith(me, other)
        send(other, conversation, "Notları atar mısın?")
        val file = File.createTempFile("notlar", ".txt").apply { writeText("1. madde\n2. madde\n") }
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val scenario = start()
        app.tap(other.name)
        app.tap("Dosya ekle")
        app.tap("Diğer dosyalar")
        // pickFile answers the document picker that the scenario's activity opened.
        app.pickFile(scenario, file)
        app.waitFor(file.name)
        app.tap("Gönder")
        // The count reaches two once the file message follows the other user's question.
        app.waitWhileTimePasses { messages(other, conversation).length() == 2 }
        val last = messages(other, conversation).getJSONObject(1)
        val url = last.getString("attachment_url")
        // The url is passed as the assertion message, so a failure shows what came back.
        assertTrue(url, url.startsWith("https://app.example/uploads/") && url.endsWith("/${file.name}"))
        assertEquals("file", last.getString("attachment_type"))
        // The uploaded file is downloaded again and must match the temp file's text byte for byte.
        assertEquals("1. madde\n2. madde\n", okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(url).build()).execute().use { it.body!!.string() })
    }

    @Test
    fun muteAConversation() {
        val other = newUser("deniz")
        send(me, conversationWith(me, other), "Selam")
        start()
        app.tap(other.name)
        app.tap("Bildirimler")
        app.tap("1 Saat")
        app.waitFor("Bildirimler sessize alındı.")
        app.waitFor("Sessizde")
        // Time passes before the server read. Index 0 is the only conversation me has.
        app.letTimePass(4_000)
        assertTrue(!listed(me).getJSONObject(0).isNull("muted_until"))
        app.tap("Bildirimler")
        app.tap("Sesi Aç")
        app.waitFor("Sessiz mod kaldırıldı.")
        // Unmuting clears muted_until on the server.
        assertTrue(listed(me).getJSONObject(0).isNull("muted_until"))
    }

    @Test
    fun openingAConversationReadsIt() {
        val other = newUser("efe")
        val conversation = conversationWith(me, other)
        // My message is followed by two from the other user, so me has 2 unread.
        send(me, conversation, "Geldin mi?")
        send(other, conversation, "Geldim")
        send(other, conversation, "Kapıdayım")
        start()
        app.waitFor("Kapıdayım")
        // The list row joins the last message and the unread count into one text, giving
        // "Kapıdayım 2".
        assertTrue(app.screenTexts().toString(), app.screenTexts().any { it.contains(other.name) && it.endsWith("Kapıdayım 2") })
        app.tap(other.name)
        app.waitFor("Yeni Mesajlar")
        // Opening the conversation resets its unread count on the server.
        assertEquals(0, listed(me).getJSONObject(0).getInt("unread_count"))
        app.tap("Geri")
        app.waitFor("DİREKT MESAJLAR")
        // Back in the list, the row ends with the message alone, with no count.
        assertTrue(app.screenTexts().toString(), app.screenTexts().any { it.contains(other.name) && it.endsWith("Kapıdayım") })
    }

    @Test
    fun createAGroupThenAddAMember() {
        val bora = newUser("bora")
        val cansu = newUser("cansu")
        send(me, conversationWith(me, bora), "Selam Bora")
        send(me, conversationWith(me, cansu), "Selam Cansu")
        start()
        app.tap("Grup oluştur")
        app.type("Grup adı", "Hafta Sonu")
        app.tap("@${bora.name}")
        // The "(1)" is the number of people picked so far.
        app.tap("Grubu Oluştur (1)")
        app.waitFor("Grup sohbeti oluşturuldu!")
        // The new group has two members, me and Bora.
        app.waitFor("2 üye")
        app.letTimePass(4_000)
        app.tap("Sohbet bilgileri")
        app.tap("Üye ekle")
        app.tap("@${cansu.name}")
        app.tap("Ekle (1)")
        app.waitFor("ÜYELER — 3")
        // Bora has two conversations. The assertions need the group to be the first one listed.
        val group = StubServer.get(bora.token, "dm/conversations.php").getJSONArray("conversations").getJSONObject(0)
        assertEquals("Hafta Sonu", group.getString("title"))
        val members = group.getJSONArray("participants").let { arr -> (0 until arr.length()).map { arr.getJSONObject(it).getString("username") }.toSet() }
        assertEquals(setOf(me.name, bora.name, cansu.name), members)
    }

    @Test
    fun theProfilePaneShowsThePersonAndTheSharedImages() {
        val other = newUser("gul")
        val conversation = conversationWith(other, me)
        // The image is posted with its attachment fields directly, without an upload, so it
        // appears among the shared media.
        StubServer.post(
            other.token,
            "dm/messages.php",
            JSONObject().put("conversation_id", conversation).put("content", "Tatilden").put("attachment_url", "https://app.example/3.png").put("attachment_type", "image"),
        )
        start()
        app.tap(other.name)
        app.tap("Sohbet bilgileri")
        // The pane shows the other user's handle and the shared media section.
        app.waitFor("@${other.name}")
        app.waitFor("ORTAK MEDYA & ARAMA")
        app.tap("Sohbet bilgileri")
        app.waitFor("Tatilden")
    }

    @Test
    fun reactToAMessageFromTheSheetAndThePickerAndTakeItBack() {
        val other = newUser("hale")
        val conversation = conversationWith(me, other)
        send(me, conversation, "Sınavı geçtin mi?")
        val news = send(other, conversation, "Geçtim!")
        // Reads the reactions on the newest message as the other user sees them.
        fun hearts() = messages(other, conversation).let { it.getJSONObject(it.length() - 1) }.getJSONArray("reactions")
        start()
        app.tap(other.name)
        app.longPress("Geçtim!")
        app.tap("❤️")
        // The chip's emoji and count are two texts of one element.
        rule.waitUntil(20_000) { "❤️ 1" in app.screenTexts() }
        // The message at index 1 is the one that got the heart, the other user's reply.
        assertEquals(news.getInt("id"), messages(other, conversation).getJSONObject(1).getInt("id"))
        assertEquals(1, hearts().getJSONObject(0).getInt("count"))
        app.tap("Tepki ekle")
        app.waitFor("Tepki Emojisi Seç")
        app.tap("😂")
        rule.waitUntil(20_000) { "😂 1" in app.screenTexts() }
        // Tapping my own heart chip takes my reaction back, leaving the laugh.
        app.tap("❤️")
        rule.waitUntil(20_000) { "❤️ 1" !in app.screenTexts() }
        assertEquals(listOf("😂"), hearts().let { arr -> (0 until arr.length()).map { arr.getJSONObject(it).getString("emoji") } })
    }

    @Test
    fun aLinkShowsItsPreviewUntilHidden() {
        val other = newUser("ilke")
        val conversation = conversationWith(me, other)
        // The uploaded page has a plain title and an og:title, and its description holds an
        // escaped ampersand. The preview must show the og:title, with the ampersand decoded.
        val page = StubServer.upload(
            other.token,
            "plan.html",
            "text/html",
            "<html><head><title>yedek</title><meta property=\"og:title\" content=\"Hafta Sonu Planı\"><meta name=\"description\" content=\"Cumartesi &amp; pazar\"></head></html>".toByteArray(),
        )
        send(other, conversation, "Plan burada")
        start()
        app.tap(other.name)
        app.type("@${other.name} kişisine mesaj gönder", "Şuna bakın $page")
        app.tap("Gönder")
        app.waitFor("Hafta Sonu Planı")
        app.waitFor("Cumartesi & pazar")
        app.tap("Önizlemeyi kaldır")
        rule.waitUntil(10_000) { !app.isShowing("Hafta Sonu Planı") }
        // My link message is the newest in the conversation.
        val mine = messages(me, conversation).let { it.getJSONObject(it.length() - 1) }.getInt("id")
        // The preview hides at once; the server hears of it a moment later.
        val hidden = { StubServer.get(me.token, "messages/suppressed_previews.php?kind=dm&id=$conversation").getJSONArray("keys") }
        rule.waitUntil(10_000) { hidden().length() > 0 }
        // The key joins the kind, my message id and the link. For example, message 7 gives "dm:7:"
        // followed by the page address.
        assertEquals("dm:$mine:$page", hidden().getString(0))
    }

    @Test
    fun aRefusedMessageShowsWhy() {
        val other = newUser("jale")
        val conversation = conversationWith(other, me)
        send(other, conversation, "Uzun yaz bakalım")
        start()
        app.tap(other.name)
        // The text is 4001 characters, one more than the limit the error names.
        app.type("@${other.name} kişisine mesaj gönder", "a".repeat(4001))
        app.tap("Gönder")
        app.waitFor("Mesaj en fazla 4000 karakter olabilir.")
        // Only the other user's message was stored; the long one was refused.
        assertEquals(1, messages(other, conversation).length())
    }

    @Test
    fun pinnedConversationsComeFirst() {
        val names = listOf(newUser("kaan"), newUser("lale"), newUser("mete"))
        // Greetings go to users 0, 1 and 2 in that order.
        names.forEach { send(me, conversationWith(me, it), "Selam ${it.name}") }
        start()
        // Each screen text maps to the index of the user whose greeting it contains; texts
        // matching no greeting are dropped.
        fun order() = app.screenTexts().mapNotNull { row -> names.indexOfFirst { row.contains("Selam ${it.name}") }.takeIf { it >= 0 } }
        app.waitFor("Selam ${names[0].name}")
        // Newest first: the last greeting, to user 2, leads.
        assertEquals(listOf(2, 1, 0), order())
        app.longPress("Selam ${names[0].name}")
        app.tap("Sabitle")
        // The pinned conversation moves to the top; the other two keep their order.
        rule.waitUntil(10_000) { order() == listOf(0, 2, 1) }
        val pinned = listed(me).let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) } }.filter { it.getBoolean("is_pinned") }
        // On the server, only the first user's conversation is pinned.
        assertEquals(listOf(names[0].name), pinned.map { it.getJSONObject("recipient").getString("username") })
    }

    @Test
    fun anInviteLinkShowsItsServerToJoin() {
        val other = newUser("nil")
        val server = StubServer.post(other.token, "servers/create.php", JSONObject().put("name", "Kitap Kulübü")).getJSONObject("server")
        // The message carries the new server's invite code in a link.
        send(other, conversationWith(other, me), "Gel katıl: https://chat.example/invite/${server.getString("invite_code")}")
        start()
        app.tap(other.name)
        // The invite card shows the server's name.
        app.waitFor("Kitap Kulübü")
        app.tap("Katıl")
        // Joining is confirmed when me's server list holds the invited server's id.
        rule.waitUntil(10_000) {
            StubServer.get(me.token, "servers/index.php").getJSONArray("servers").let { arr ->
                (0 until arr.length()).any { arr.getJSONObject(it).getInt("id") == server.getInt("id") }
            }
        }
    }
}
