/*
 * Drives the channel list through AppDriver's taps and typing, then checks the result both on
 * screen and through StubServer with the same token the app signed in with. Each test first calls
 * one of the two start helpers, which fill the shared token and serverId fields that channels()
 * and categories() read, so those queries only mean something after a start helper has run. Owner
 * tests make their edits through long-press sheets. The last two tests build the server as a
 * separate owner account on the stub server and sign the app in as a plain member instead.
 */
package com.brivotor.app

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.brivotor.app.network.BrivotorApi
import com.brivotor.app.testing.AppDriver
import com.brivotor.app.testing.StubServer
import com.brivotor.app.viewmodel.AppViewModel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A server's channel list: categories and channels, opening, creating and the owner's edits. */
@RunWith(RobolectricTestRunner::class)
class ChannelListTest {
    /**
     * The empty rule starts no activity by itself; app.launch() starts one when a helper asks for
     * it.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = AppDriver(rule)
    /**
     * Built on first use from the Robolectric application. saveToken on it is how both start
     * helpers sign the app in before launching.
     */
    private val api by lazy { BrivotorApi(ApplicationProvider.getApplicationContext<Application>()) }
    /**
     * Set by whichever start helper ran; channels() and categories() query with it.
     */
    private lateinit var token: String
    /**
     * Stays 0 until startWithServer or the private-channel test sets it. startAsNewMember does not
     * touch it.
     */
    private var serverId = 0

    /** A new user's new server (categories "Metin Kanalları" with "genel", "Ses Kanalları" with "Genel"), open in the app. */
    private fun startWithServer() = StubServer.createAccount(StubServer.uniqueName("kanal")).let {
        // The token is stored before the server is created, so later stub queries act as this
        // owner.
        token = it
        serverId = StubServer.post(it, "servers/create.php", JSONObject().put("name", "Atölye")).getInt("server_id")
        api.saveToken(it)
        // The category header is waited for in upper case, as the list shows it. The launched
        // scenario is returned, which the reorder test uses for onActivity.
        app.launch().also { app.waitFor("METIN KANALLARI") }
    }

    /** A new member of the server, signed in on the phone with its channel list open. */
    private fun startAsNewMember(serverId: Int) {
        // The member is a fresh account that joins by id before the app launches, so its first
        // channel load already includes the server.
        token = StubServer.createAccount(StubServer.uniqueName("uye"))
        StubServer.post(token, "servers/join.php", JSONObject().put("server_id", serverId))
        api.saveToken(token)
        app.launch()
        app.waitFor("METIN KANALLARI")
    }

    private fun channels(): List<JSONObject> = StubServer.get(token, "servers/channels.php?server_id=$serverId").getJSONArray("channels").let { arr ->
        (0 until arr.length()).map { arr.getJSONObject(it) }
    }

    /**
     * Only the category names come back, in the order the server returns them. The reorder test
     * compares against that order.
     */
    private fun categories(): List<String> = StubServer.get(token, "servers/channels.php?server_id=$serverId").getJSONArray("categories").let { arr ->
        (0 until arr.length()).map { arr.getJSONObject(it).getString("name") }
    }

    @Test
    fun createAChannelInACategoryThenOpenItAndGoBack() {
        startWithServer()
        app.tap("Kategoriye Kanal Ekle")
        app.type("Kanal Adı", "duyurular")
        app.tap("Oluştur", 2)
        rule.waitUntil(10_000) { "duyurular" in app.screenTexts() }
        // The new channel must share category_id with "genel", so it has to land in the same
        // category as the default text channel.
        assertEquals(channels().first { it.getString("name") == "genel" }.get("category_id"), channels().first { it.getString("name") == "duyurular" }.get("category_id"))
        app.letTimePass(4_000)
        app.tap("duyurular")
        // "Geri" only shows once the channel screen is open. After tapping it, its absence shows
        // the list is back.
        app.waitFor("Geri")
        app.tap("Geri")
        assertFalse(app.isShowing("Geri"))
    }

    @Test
    fun theChannelSheetRenamesSetsTheDefaultAndDeletes() {
        startWithServer()
        app.longPress("genel")
        app.type("Kanal Adı", "sohbet")
        app.tap("Değişiklikleri Kaydet")
        // Waits for the rename to come back from the save, not just for the typed text.
        rule.waitUntil(10_000) { "sohbet" in app.screenTexts() }
        // The default channel offers no delete; a voice channel cannot become the default.
        app.longPress("sohbet")
        assertFalse(app.isShowing("Kanalı Sil") || app.isShowing("Varsayılan Kanal Yap"))
        app.tap("İptal")
        // "Genel" with a capital G is the voice channel, distinct from the text channel that was
        // just renamed.
        app.longPress("Genel")
        assertFalse(app.isShowing("Varsayılan Kanal Yap"))
        app.tap("İptal")

        // A channel added meanwhile shows once the server is selected again; it becomes the default, then the old one can go.
        StubServer.post(token, "servers/channels.php", JSONObject().put("server_id", serverId).put("name", "yeni"))
        app.letTimePass(4_000)
        app.tap("Atölye")
        app.longPress("yeni")
        app.tap("Varsayılan Kanal Yap")
        app.waitFor("Varsayılan kanal güncellendi.")
        // The default flag is checked on the server, not only through the toast.
        assertTrue(channels().first { it.getString("name") == "yeni" }.getBoolean("is_default"))
        app.longPress("sohbet")
        app.tap("Kanalı Sil")
        app.tap("Evet, Sil")
        rule.waitUntil(10_000) { "sohbet" !in app.screenTexts() }
        // Only the new default and the voice channel remain, so "sohbet" was removed server-side.
        assertEquals(setOf("yeni", "Genel"), channels().map { it.getString("name") }.toSet())
    }

    @Test
    fun renameAndDeleteACategoryItsChannelsStay() {
        startWithServer()
        // The header is shown in upper case, so it is long-pressed by that text.
        app.longPress("METIN KANALLARI")
        app.type("Kategori Adı", "Sohbet")
        app.tap("Kaydet")
        // The saved name also shows in upper case.
        app.waitFor("SOHBET")
        app.longPress("SOHBET")
        app.tap("Kategoriyi Sil")
        app.tap("Evet, Sil")
        rule.waitUntil(10_000) { !app.isShowing("SOHBET") }
        assertTrue(app.isShowing("genel"))
        // Only the voice category remains on the server.
        assertEquals(listOf("Ses Kanalları"), categories())
        // The channel outlives its category and ends with a null category_id.
        assertTrue(channels().first { it.getString("name") == "genel" }.isNull("category_id"))
    }

    @Test
    fun reorderingShowsAndSavesTheNewOrder() {
        // ViewModelProvider on the activity returns the same AppViewModel the screen uses.
        // Reversing both lists skips the drag gestures and goes straight to the save.
        startWithServer().onActivity { activity ->
            val vm = ViewModelProvider(activity)[AppViewModel::class.java]
            val state = vm.state.value
            vm.reorderChannelsAndCategories(state.categories.reversed(), state.channels.reversed())
        }
        // indexOf gives -1 for a missing text, so the check holds only when both headers show and
        // SES comes first. For example, if METIN is at index 5 and SES at index 2, then 2 is in 0
        // until 5. If METIN is missing, the range 0 until -1 is empty and the check fails.
        rule.waitUntil(10_000) { app.screenTexts().let { it.indexOf("SES KANALLARI") in 0 until it.indexOf("METIN KANALLARI") } }
        // A second wait, because the server may receive the new order after the screen shows it.
        rule.waitUntil(10_000) { categories() == listOf("Ses Kanalları", "Metin Kanalları") }
    }

    @Test
    fun aPrivateChannelShowsOnlyToTheRolesLetIn() {
        val owner = StubServer.createAccount(StubServer.uniqueName("sahip"))
        serverId = StubServer.post(owner, "servers/create.php", JSONObject().put("name", "Atölye")).getInt("server_id")
        // A custom role is created, and its id is used as the allowed role below.
        val team = StubServer.post(owner, "servers/custom_roles.php", JSONObject().put("server_id", serverId).put("name", "Ekip")).getJSONObject("role").getInt("id")
        val id = StubServer.post(owner, "servers/channels.php", JSONObject().put("server_id", serverId).put("name", "yönetim")).getJSONObject("channel").getInt("id")
        // The channel is private with view_channel off. role_overrides is keyed by the role id as
        // a string and turns view_channel back on for that role only.
        val overrides = JSONObject().put("is_private", true).put("view_channel", false).put("role_overrides", JSONObject().put("$team", JSONObject().put("view_channel", true)))
        // The update goes through POST with a _method of PUT on the same endpoint that created the
        // channel.
        StubServer.post(owner, "servers/channels.php", JSONObject().put("_method", "PUT").put("server_id", serverId).put("channel_id", id).put("name", "yönetim")
            .put("is_private", true).put("allowed_roles", JSONArray(listOf(team))).put("permission_overrides", overrides))
        startAsNewMember(serverId)
        assertFalse(app.isShowing("yönetim"))
        // The test counts the check as passed only if StubServer.get throws on the message read.
        assertTrue(runCatching { StubServer.get(token, "channels/messages.php?channel_id=$id") }.isFailure)

        // The owner gives the member the allowed role. The member's id comes from its token.
        StubServer.post(owner, "servers/roles.php", JSONObject().put("action", "set_member_roles").put("server_id", serverId)
            .put("user_id", StubServer.userId(token)).put("role_ids", JSONArray(listOf(team))))
        app.letTimePass(4_000)
        // Selecting the server again makes the app reload the list, which now includes the private
        // channel.
        app.tap("Atölye")
        app.waitFor("yönetim")
    }

    @Test
    fun aMemberCannotChangeTheChannels() {
        val owner = StubServer.createAccount(StubServer.uniqueName("sahip"))
        // The owner's new server is joined by a fresh member, and the app is signed in as that
        // member.
        startAsNewMember(StubServer.post(owner, "servers/create.php", JSONObject().put("name", "Atölye")).getInt("server_id"))
        assertFalse(app.isShowing("Kategoriye Kanal Ekle"))
        app.longPress("genel")
        app.longPress("METIN KANALLARI")
        // Neither long-press may open the channel sheet or the category sheet.
        assertFalse(app.isShowing("Kanal Ayarları") || app.isShowing("Kategori Adı"))
    }
}
