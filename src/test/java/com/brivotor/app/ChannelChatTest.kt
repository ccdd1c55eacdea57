/*
 * Drives a channel's chat in the servers tab end to end against the stub server. Each test builds
 * a server with server(), which stores serverId and the id of its "genel" channel for the helpers
 * that post, read and change settings as other members. The phone side runs through AppDriver:
 * openGenel launches the app signed in as me, send types into the composer, and holdMessage opens
 * a message's action sheet. Assertions read the server's stored messages, pins, threads and
 * channels to confirm what the screen did. Each test keeps its activity in scenario, and the
 * @After hook closes it.
 */
package com.brivotor.app

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.sp
import androidx.compose.ui.test.longClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brivotor.app.network.BrivotorApi
import com.brivotor.app.testing.AppDriver
import com.brivotor.app.testing.PhoneGallery
import com.brivotor.app.testing.StubServer
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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
    /**
     * An empty rule launches no activity itself; each test starts the app through app.launch.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = AppDriver(rule)
    /**
     * Used to save the token the app starts with. Saving another account's token switches the
     * phone to that account at the next launch.
     */
    private val api by lazy { BrivotorApi(ApplicationProvider.getApplicationContext<Application>()) }

    /** Me, signed in on the phone. */
    private val me by lazy { StubServer.newAccount("ben").also { api.saveToken(it.token) } }

    /**
     * Both are set by server(); until then they are 0.
     */
    private var serverId = 0
    private var genel = 0

    /** The owner's server "Kulüp" with the members in it; its text channel "genel" is the one used. */
    private fun server(owner: StubServer.Account, vararg members: StubServer.Account) {
        // Creates the server and joins each member with the invite code. Then it takes the id of
        // the channel named "genel" as the owner sees it; first throws if there is no such
        // channel.
        val created = StubServer.post(owner.token, "servers/create.php", JSONObject().put("name", "Kulüp"))
        serverId = created.getInt("server_id")
        val code = created.getJSONObject("server").getString("invite_code")
        members.forEach { StubServer.post(it.token, "servers/join.php", JSONObject().put("server_id", serverId).put("invite_code", code)) }
        genel = channels(owner).first { it.getString("name") == "genel" }.getInt("id")
    }

    private fun channels(user: StubServer.Account) =
        StubServer.get(user.token, "servers/channels.php?server_id=$serverId").getJSONArray("channels").objects()

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    /**
     * The default channelId reads genel at call time, so say must come after server().
     */
    private fun say(user: StubServer.Account, content: String, channelId: Int = genel): JSONObject =
        StubServer.post(user.token, "channels/messages.php", JSONObject().put("channel_id", channelId).put("content", content)).getJSONObject("message")

    /**
     * Reads up to 100 messages as the given user; the tests treat the list as oldest first.
     */
    private fun messages(user: StubServer.Account, channelId: Int = genel) =
        StubServer.get(user.token, "channels/messages.php?channel_id=$channelId&limit=100").getJSONArray("messages").objects()

    /**
     * The POST carries "_method" PUT, and it resends the channel's name with the new slowmode
     * seconds.
     */
    private fun setSlowmode(owner: StubServer.Account, seconds: Int) {
        val body = JSONObject().put("_method", "PUT").put("action", "update").put("server_id", serverId).put("channel_id", genel)
            .put("name", "genel").put("slowmode_seconds", seconds)
        StubServer.post(owner.token, "servers/channels.php", body)
    }

    private var scenario: ActivityScenario<MainActivity>? = null

    /** Starts the app and opens "genel". */
    private fun openGenel(): ActivityScenario<MainActivity> {
        // Reading me first creates my account and saves its token before the app starts. Once me
        // exists this no longer saves anything.
        me.id
        // Every call launches a new activity, so a test that opens genel again closes the earlier
        // scenario first.
        val started = app.launch().also { scenario = it }
        app.tap("genel")
        app.waitFor("#genel kanalına")
        return started
    }

    /** A test's activity left open would keep the next test's screen from settling. */
    @After
    fun closeTheApp() {
        // Null-safe, because tests that fail before launching leave scenario null.
        scenario?.close()
    }

    /** Writes into the composer (the chat's only field, whose hint names the channel) and sends. */
    private fun send(text: String, channel: String = "genel") {
        // Waits for the composer hint of the given channel; a thread's chat names the thread, so
        // callers pass its name there.
        app.waitFor("#$channel kanalına")
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
        app.tap("Gönder")
    }

    /**
     * Holds a finger on the message's row beside its text, which opens the message's actions (the
     * text's own long press is not reliable under the test clock).
     */
    private fun holdMessage(text: String) {
        app.waitFor(text)
        // Long-presses 10 px inside the right edge of the node that holds the text.
        rule.onNode(hasText(text, substring = true)).performTouchInput { longClick(centerRight - Offset(10f, 0f)) }
        // Lets the action sheet finish appearing before the caller taps one of its actions.
        rule.waitForIdle()
    }

    @Test
    fun openAChannelAndSeeAnotherMembersMessage() {
        val owner = StubServer.newAccount("sahip")
        server(owner, me)
        say(owner, "Toplantı cuma akşamı")
        openGenel()
        app.waitFor("Toplantı cuma akşamı")
        // The other member's name is shown as the author beside the message.
        assertTrue(app.isShowing(owner.name))
    }

    @Test
    fun sendTextThenAReplyThenAFile() {
        val owner = StubServer.newAccount("ayse")
        server(owner, me)
        val question = say(owner, "Kim geliyor?")
        // A temporary text file whose name appears in the upload URL, which the last assertion
        // checks.
        val file = File.createTempFile("liste", ".txt").apply { writeText("katılanlar\n") }
        val scenario = openGenel()
        send("Merhaba herkese")
        app.waitFor("Merhaba herkese")
        holdMessage("Kim geliyor?")
        app.tap("Yanıtla")
        // The reply banner names the author of the message being answered.
        app.waitFor("${owner.name} kişisine yanıt veriliyor")
        send("Ben geliyorum")
        // The sent reply shows a quote made of the author's name and the original text.
        app.waitFor("${owner.name}: Kim geliyor?")
        // The attach menu is opened with the image permission granted.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        app.tap("Dosya ekle")
        app.tap("Diğer dosyalar")
        app.pickFile(scenario, file)
        app.waitFor(file.name)
        // Sends with an empty composer; the attached file alone makes the message.
        app.tap("Gönder")
        // Four messages are the owner's question plus my three.
        app.waitWhileTimePasses { messages(owner).size == 4 }
        // Dropping the owner's question leaves my three messages in the order they were sent.
        val sent = messages(owner).drop(1)
        assertEquals(listOf("Merhaba herkese", "Ben geliyorum", ""), sent.map { it.getString("content") })
        assertEquals(question.getInt("id"), sent[1].getInt("reply_to_id"))
        assertTrue(sent[2].getString("attachment_url").endsWith("/${file.name}"))
        assertEquals("file", sent[2].getString("attachment_type"))
    }

    /** With the microphone allowed, records a voice message (the stand-in's second of silence) and sends it. */
    private fun recordAndSendAVoiceMessage() {
        // Grants the microphone permission before the record button is tapped.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        app.tap("Sesli mesaj kaydet")
        app.waitFor("Ses kaydediliyor")
        app.tap("Sesli mesajı gönder")
    }

    @Test
    fun aVoiceMessageRecordedInTheChannelPlaysForAnotherMember() {
        val owner = StubServer.newAccount("ses")
        server(owner, me)
        openGenel()
        recordAndSendAVoiceMessage()
        // The sent voice message shows its length as 0:01.
        app.waitFor("0:01")
        assertEquals("audio", messages(owner).single().getString("attachment_type"))
        // Switches to the owner: me is already created, so openGenel does not save my token again
        // and the app starts as the owner.
        scenario?.close()
        api.saveToken(owner.token)
        openGenel()
        app.waitFor("0:01")
        app.tap("Oynat")
        app.waitFor("Duraklat")
    }

    @Test
    fun theComposerFollowsTheChannelsAndMyRolesPermissions() {
        val owner = StubServer.newAccount("izin")
        server(owner, me)
        // In genel only "Yazar" writes and nobody attaches files; Yazar's server rights add polls.
        val writer = StubServer.post(owner.token, "servers/custom_roles.php", JSONObject().put("server_id", serverId).put("name", "Yazar")
            .put("permissions", JSONObject().put("create_polls", true))).getJSONObject("role").getInt("id")
        // The channel denies sending and attaching to everyone, then lets the new role send again;
        // attaching stays denied for all.
        val overrides = JSONObject().put("send_messages", false).put("attach_files", false)
            .put("role_overrides", JSONObject().put("$writer", JSONObject().put("send_messages", true)))
        StubServer.post(owner.token, "servers/channels.php", JSONObject().put("_method", "PUT").put("server_id", serverId).put("channel_id", genel)
            .put("name", "genel").put("permission_overrides", overrides))
        // Creates and saves my account before launch; openGenel is not used because there is no
        // composer hint to wait for.
        me.id
        scenario = app.launch()
        app.tap("genel")
        app.waitFor("Bu kanala yazma iznin yok")
        // No node on screen accepts text, so the composer is gone.
        assertTrue(rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty())
        assertFalse(listOf("Dosya ekle", "Sesli mesaj kaydet", "Anket oluştur").any(app::isShowing))
        // The server refuses too, so the direct post fails.
        assertTrue(runCatching { say(me, "Gizlice") }.isFailure)

        StubServer.post(owner.token, "servers/roles.php", JSONObject().put("action", "set_member_roles").put("server_id", serverId)
            .put("user_id", me.id).put("role_ids", JSONArray(listOf(writer))))
        // The app is restarted so that it picks up the new role's rights.
        scenario?.close()
        openGenel()
        send("Artık yazabiliyorum")
        app.waitFor("Artık yazabiliyorum")
        // The role's send right brings back voice messages, and its create_polls right brings the
        // poll button. The channel still denies attachments.
        assertTrue(app.isShowing("Sesli mesaj kaydet") && app.isShowing("Anket oluştur"))
        assertFalse(app.isShowing("Dosya ekle"))
        assertEquals(listOf("Artık yazabiliyorum"), messages(owner).map { it.getString("content") })
    }

    @Test
    fun slowmodeRefusesASecondMessageUntilItsTimeHasPassed() {
        val owner = StubServer.newAccount("mod")
        server(owner, me)
        openGenel()
        // Slowmode starts after the channel was opened, so the phone learns it from the refusal.
        setSlowmode(owner, 2)
        send("Birinci")
        app.waitFor("Birinci")
        // The phone has not learned the slowmode yet, so this send goes to the server and is
        // refused.
        send("İkinci")
        app.waitFor("saniye sonra yeniden yazabilirsin.")
        assertEquals(listOf("Birinci"), messages(owner).map { it.getString("content") })
        // Waits out the 2-second slowmode in real time, just over its length.
        Thread.sleep(2_100)
        app.letTimePass(4_000)
        send("Üçüncü")
        app.waitFor("Üçüncü")
        assertEquals(listOf("Birinci", "Üçüncü"), messages(owner).map { it.getString("content") })
    }

    @Test
    fun reactToAMessage() {
        val owner = StubServer.newAccount("efe")
        server(owner, me)
        say(owner, "Yarın görüşürüz")
        openGenel()
        holdMessage("Yarın görüşürüz")
        // The thumbs-up emoji is offered directly in the message's action sheet.
        app.tap("👍")
        // The reaction chip shows the emoji with a count of 1.
        rule.waitUntil(20_000) { "👍 1" in app.screenTexts() }
        val reaction = messages(owner).single().getJSONArray("reactions").getJSONObject(0)
        assertEquals("👍", reaction.getString("emoji"))
        assertEquals(1, reaction.getInt("count"))
    }

    @Test
    fun reactWithTheServersOwnEmojiFromThePicker() {
        val owner = StubServer.newAccount("nil")
        server(owner, me)
        partiEmoji(owner)
        say(owner, "Kazandık :parti:")
        openGenel()
        holdMessage("Kazandık")
        app.tap("Tepki Ekle")
        app.waitFor("Tepki Emojisi Seç")
        // Taps the second node with this label.
        app.tap(":parti:", 2)
        rule.waitUntil(20_000) { messages(owner).single().getJSONArray("reactions").length() == 1 }
        assertEquals(":parti:", messages(owner).single().getJSONArray("reactions").getJSONObject(0).getString("emoji"))
        // The emoji is drawn as its image, in the text and in the reaction.
        rule.waitUntil(20_000) { count(hasContentDescription("parti")) == 1 }
        assertEquals(1, count(hasContentDescription(":parti:")))
    }

    /** The server's own emoji "parti", uploaded by its owner; its id. */
    private fun partiEmoji(owner: StubServer.Account): Int {
        // A blank 16x16 ARGB bitmap compressed to PNG bytes serves as the emoji image.
        val png = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Uploads the image with the server id and name as form fields and returns the new emoji's
        // id.
        return StubServer.postFile(owner.token, "servers/emojis.php", mapOf("server_id" to "$serverId", "name" to "parti"), "parti.png", "image/png", png.toByteArray())
            .getJSONObject("emoji").getInt("id")
    }

    /** The emoji in its tag form: two alone with a space between are a jumbo paragraph, and a reaction shows its image. */
    @Test
    fun theServersEmojiInItsTagForm() {
        val owner = StubServer.newAccount("nil")
        server(owner, me)
        // The tag form holds the emoji's name and its id.
        val tag = "<:parti:${partiEmoji(owner)}>"
        val message = say(owner, "$tag $tag")
        // Reacts with the same tag, so the reaction shows the emoji image too.
        StubServer.post(owner.token, "channels/reactions.php", JSONObject().put("channel_id", genel).put("message_id", message.getInt("id")).put("emoji", tag))
        openGenel()
        // Waits until the reaction's image is drawn before measuring the emoji in the text.
        rule.waitUntil(20_000) { count(hasContentDescription("parti")) == 1 }
        // The unmerged tree is searched so that each image inside the message text is its own
        // node.
        val heights = rule.onAllNodes(hasContentDescription(":parti:"), useUnmergedTree = true).fetchSemanticsNodes().map { it.size.height }
        assertEquals(2, heights.size)
        // Jumbo emoji are 34 sp high, an emoji in a sentence 20 sp.
        val over = with(rule.density) { 30.sp.toPx() }
        assertTrue("$heights", heights.all { it > over })
    }

    /**
     * Counts in the unmerged tree, so nodes inside a merged row are counted one by one.
     */
    private fun count(matcher: SemanticsMatcher) = rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().size

    /** The owner's message with an 8-second video (clip-8s.mp4) uploaded as its attachment. */
    private fun sayWithVideo(owner: StubServer.Account, content: String) {
        // Reads the video from the test resources; !! fails the test if the file is missing.
        val bytes = javaClass.getResourceAsStream("/clip-8s.mp4")!!.use { it.readBytes() }
        // The upload returns the file's URL, which is then sent as the message's video attachment.
        val url = StubServer.postFile(owner.token, "upload.php", mapOf("type" to "attachment"), "$content.mp4", "video/mp4", bytes).getString("url")
        StubServer.post(owner.token, "channels/messages.php", JSONObject().put("channel_id", genel).put("content", content).put("attachment_url", url).put("attachment_type", "video"))
    }

    @Test
    fun videosPlayInTheirRowsOneAtATimeAndFullScreenWithItsControls() {
        val owner = StubServer.newAccount("film")
        server(owner, me)
        sayWithVideo(owner, "Kale")
        sayWithVideo(owner, "Deniz")
        openGenel()
        // Both videos show their 0:08 length before playback is tested.
        rule.waitUntil(20_000) { count(hasText("0:08")) == 2 }
        app.tap("Videoyu oynat")
        app.waitFor("Videoyu duraklat")
        // The first video is now playing, so the only play button left is the second video's.
        app.tap("Videoyu oynat")
        // Starting the second paused the first.
        rule.waitUntil(20_000) { count(hasContentDescription("Videoyu duraklat")) == 1 }
        // On screen the first video's play button comes before the second's pause button, which
        // means the first was paused.
        assertTrue(app.screenTexts().let { it.indexOf("(Videoyu oynat)") < it.indexOf("(Videoyu duraklat)") })
        app.tap("Tam ekran")
        app.waitFor("0:00 / 0:08")
        app.tap("Videoda konum")
        // Tapping the seek bar lands at 0:04 of the 8-second clip.
        app.waitFor("0:04 / 0:08")
        app.tap("Duraklat")
        app.waitFor("Oynat")
        app.tap("Sesi kapat")
        app.waitFor("Sesi aç")
        // The speed button steps from 1x to 1.25x.
        app.tap("1x")
        app.waitFor("1.25x")
        // Back is pressed on the activity itself, which leaves full screen.
        scenario!!.onActivity { app.back(it) }
        rule.waitUntil(20_000) { !app.isShowing("Videoda konum") }
        assertTrue(app.isShowing("Kale"))
    }

    @Test
    fun twoPhotosPickedFromThePhonesGalleryAreSentAsImages() {
        val owner = StubServer.newAccount("foto")
        server(owner, me)
        // Installs the fake gallery before the three PNG files are added to it.
        PhoneGallery.install()
        val photos = java.nio.file.Files.createTempDirectory("foto").toFile()
        listOf("kirmizi", "mavi", "yesil").forEach { name ->
            PhoneGallery.add(File(photos, "$name.png").apply { outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } })
        }
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        openGenel()
        app.tap("Dosya ekle")
        // Selects the first two photos the gallery lists; the button then counts 2.
        app.tap("Fotoğraf 1")
        app.tap("Fotoğraf 2")
        app.tap("Ekle (2)")
        app.tap("Gönder")
        app.waitFor("mavi.png")
        val sent = messages(owner).single()
        assertEquals("image", sent.getString("attachment_type"))
        // A message with more than one image stores its URLs as a JSON array in attachment_url;
        // only the file names are compared.
        val names = JSONArray(sent.getString("attachment_url")).let { urls -> (0 until urls.length()).map { urls.getString(it).substringAfterLast('/') } }
        // Photo 1 is the last file added and photo 2 the one before it, so the gallery lists the
        // newest first.
        assertEquals(listOf("yesil.png", "mavi.png"), names)
    }

    @Test
    fun aTappedReplyQuoteHighlightsItsMessageForAMoment() {
        val owner = StubServer.newAccount("soru")
        server(owner, me)
        val question = say(owner, "Kim geliyor?")
        // Fifteen filler messages push the question away from the reply, so tapping the quote has
        // to scroll back to it.
        repeat(15) { say(owner, "Ara satır $it") }
        StubServer.post(owner.token, "channels/messages.php", JSONObject().put("channel_id", genel).put("content", "Ben geliyorum").put("reply_to_id", question.getInt("id")))
        openGenel()
        app.tap("${owner.name}: Kim geliyor?")
        app.waitFor("Ara satır 0")
        // Samples one pixel 4 px inside the right edge at the row's vertical center, where a
        // highlight would color the background.
        fun rowPixel(text: String): Int {
            val y = rule.onNode(hasText(text)).fetchSemanticsNode().boundsInWindow.center.y.toInt()
            var pixel = 0
            scenario!!.onActivity { activity -> app.capture(activity).let { pixel = it.getPixel(it.width - 4, y) } }
            return pixel
        }
        // Right after the jump, the question's row differs from the plain row beside it.
        assertNotEquals(rowPixel("Ara satır 0"), rowPixel("Kim geliyor?"))
        // After 1 500 ms on the test clock the highlight is gone and both rows match again.
        rule.mainClock.advanceTimeBy(1_500)
        rule.waitForIdle()
        assertEquals(rowPixel("Ara satır 0"), rowPixel("Kim geliyor?"))
    }

    @Test
    fun pinAMessageAndSeeItAmongThePins() {
        val other = StubServer.newAccount("nur")
        server(me, other)
        val rules = say(other, "Kural: herkese saygılı ol")
        say(other, "Bir de sessiz saatler var")
        openGenel()
        holdMessage("Kural: herkese saygılı ol")
        app.tap("Sabitle")
        app.waitFor("Mesaj sabitlendi.")
        app.letTimePass(4_000)
        app.tap("Sabit mesajlar")
        // The pin shows in the sheet beside the chat's own copy; the other message does not.
        rule.waitUntil(20_000) { app.screenTexts().count { it.contains("Kural: herkese saygılı ol") } == 2 }
        assertEquals(1, app.screenTexts().count { it.contains("Bir de sessiz saatler var") })
        val pins = StubServer.get(other.token, "channels/pins.php?channel_id=$genel").getJSONArray("pins").objects()
        assertEquals(listOf(rules.getInt("id")), pins.map { it.getInt("id") })
    }

    @Test
    fun createAPollAndVote() {
        val other = StubServer.newAccount("anket")
        server(me, other)
        say(other, "Film gecesi!")
        openGenel()
        app.tap("Anket oluştur")
        app.type("Soru", "Hangi film?")
        app.type("Seçenek 1", "Dune")
        app.type("Seçenek 2", "Alien")
        app.tap("Oluştur")
        app.waitFor("Anket oluşturuldu!")
        // A new poll starts with no votes.
        app.waitFor("0 oy")
        app.tap("Alien")
        app.waitFor("1 oy")
        // With one vote for one option, that option shows 100 percent.
        assertTrue(app.isShowing("%100"))
        // The poll is the newest message in the channel.
        val poll = messages(other).last().getJSONObject("poll")
        assertEquals("Hangi film?", poll.getString("question"))
        assertEquals(listOf(0, 1), poll.getJSONArray("options").objects().map { it.getInt("votes") })
    }

    @Test
    fun startAThreadFromAMessageAndWriteInIt() {
        val owner = StubServer.newAccount("gezgin")
        server(owner, me)
        say(owner, "Tatil planı yapalım mı?")
        openGenel()
        holdMessage("Tatil planı yapalım mı?")
        app.tap("Konu Başlat")
        app.type("Konu adı (isteğe bağlı)", "Tatil")
        app.tap("Başlat")
        // The thread's chat names the thread in its composer hint, so the thread name is passed as
        // the channel.
        send("Ben de varım", channel = "Tatil")
        app.waitFor("Ben de varım")
        val thread = StubServer.get(owner.token, "channels/threads.php?channel_id=$genel").getJSONArray("threads").getJSONObject(0)
        assertEquals("Tatil", thread.getString("name"))
        assertEquals(listOf("Ben de varım"), messages(owner, thread.getInt("id")).map { it.getString("content") })
        app.tap("Geri")
        // Back in the channel, the thread's summary line shows its name and message count.
        app.waitFor("🧵 Tatil • 1 mesaj")
    }

    @Test
    fun shareAForumPostAndOpenIt() {
        val owner = StubServer.newAccount("forum")
        server(owner, me)
        // Adds a forum channel beside genel.
        StubServer.post(owner.token, "servers/channels.php", JSONObject().put("server_id", serverId).put("name", "öneriler").put("type", "forum"))
        // Creates my account and saves its token before launch.
        me.id
        scenario = app.launch()
        app.tap("öneriler")
        app.tap("Yeni Gönderi")
        app.type("Başlık", "Karanlık tema")
        app.type("İçerik", "Gece için koyu bir tema olsun")
        app.tap("Gönderiyi Paylaş")
        app.waitFor("Gönderi paylaşıldı.")
        // Tapping the post's text opens it as its own chat, whose hint names the post's title.
        app.tap("Gece için koyu bir tema olsun")
        app.waitFor("#Karanlık tema kanalına")
        app.waitFor("Gece için koyu bir tema olsun")
        // The forum channel lists its posts under forum_threads, each with the message that
        // started it.
        val post = channels(owner).first { it.getString("name") == "öneriler" }.getJSONArray("forum_threads").getJSONObject(0)
        assertEquals("Karanlık tema", post.getString("name"))
        assertEquals("Gece için koyu bir tema olsun", post.getJSONObject("starter").getString("content"))
    }

    @Test
    fun searchTheChannelAndJumpToAnOldMessage() {
        val owner = StubServer.newAccount("arsiv")
        server(owner, me)
        say(owner, "Eski haber: kütüphane taşındı")
        // Sixty later messages keep the old message out of the first page the chat loads.
        repeat(60) { say(owner, "Sohbet satırı $it") }
        openGenel()
        app.waitFor("Sohbet satırı 59")
        assertFalse(app.isShowing("Eski haber"))
        app.tap("Kanalda ara")
        app.type("Aranacak kelime", "kütüphane")
        app.tap("Bul")
        app.tap("Eski haber: kütüphane taşındı")
        // The sheet is gone; the message, not in the first page, is loaded and shown in the chat.
        rule.waitUntil(20_000) { !app.isShowing("Kanalda Ara") && app.isShowing("Eski haber: kütüphane taşındı") }
    }

    @Test
    fun aBotAnswersItsSlashCommandsButtonMenuAndForm() {
        val other = StubServer.newAccount("uye")
        server(me, other)
        // Adds the server's built-in bot, whose commands the rest of the test uses.
        StubServer.post(me.token, "bots/builtin.php", JSONObject().put("server_id", serverId))
        openGenel()
        rule.onNode(hasSetTextAction()).performTextReplacement("/to")
        // Typing the start of a command lists the matching commands, and tapping one fills it in.
        app.tap("/topla")
        rule.onNode(hasSetTextAction()).performTextReplacement("/topla 2 3")
        app.tap("Gönder")
        app.waitFor("2 + 3 = 5")
        send("/ters merhaba")
        app.waitFor("abahrem")
        // The button under the bot's answer turns the reversed text into upper case.
        app.tap("Büyük harf")
        app.waitFor("ABAHREM")
        send("/renk")
        app.tap("Renk seç")
        app.tap("Mavi")
        app.waitFor("Seçtiğin renk: Mavi")
        send("/not")
        app.waitFor("Not Al")
        app.type("Kısa bir başlık", "Alışveriş")
        app.type("Notun", "süt al")
        // The second "Gönder" is the form's own button, not the composer's.
        app.tap("Gönder", 2)
        // The form's answer counts the characters of the note: "süt al" is 6, the space included.
        app.waitFor("📝 Alışveriş: süt al (6 karakter)")
        // The others see the bot's answers too.
        assertTrue(messages(other).any { it.getString("content") == "Seçtiğin renk: Mavi" && it.getBoolean("is_bot") })
        // The bot's user command, from a member's management sheet, greets them in the channel.
        app.tap("Geri")
        // The member's management sheet offers the bot's user command; its greeting is posted in
        // genel.
        app.tap("Üyeler")
        app.tap("Üyeyi Yönet", 2)
        app.tap("Selamla")
        app.tap("Geri")
        app.tap("genel")
        app.waitFor("👋 ${other.name}, ${me.name} seni selamlıyor!")
    }

    @Test
    fun aMessageArrivesLiveWhileTheChannelIsOpen() {
        val owner = StubServer.newAccount("canli")
        server(owner, me)
        say(owner, "İlk mesaj")
        openGenel()
        app.waitFor("İlk mesaj")
        say(owner, "Şimdi yazdım")
        // The second message appears while the channel stays open, without reopening it.
        app.waitFor("Şimdi yazdım")
    }

    @Test
    fun aDirectMessageArrivesLiveInTheOpenConversation() {
        val other = StubServer.newAccount("dmci")
        // Reading me.id here also creates my account and saves its token before launch.
        val conversation = StubServer.post(other.token, "dm/conversations.php", JSONObject().put("action", "open").put("user_id", me.id))
            .getJSONObject("conversation").getInt("id")
        fun dm(content: String) = StubServer.post(other.token, "dm/messages.php", JSONObject().put("conversation_id", conversation).put("content", content))
        dm("Selam")
        scenario = app.launch()
        app.tap("Mesajlar")
        app.tap(other.name)
        app.waitFor("Selam")
        dm("Nasılsın?")
        // The second direct message shows in the open conversation without reopening it.
        app.waitFor("Nasılsın?")
    }
}
