/*
 * Opens the server settings as the owner and checks one main action per tab against what the stub
 * server then reports, plus deleting the server and switching servers while settings are open.
 * openSettings creates a fresh server, runs an optional seeding step, launches the app and opens
 * the settings. server() and list() then read the stub with the owner's token. The scenario kept
 * by openSettings is what file picking and view model access need, so those calls must come after
 * it.
 */
package com.brivotor.app

import android.app.Application
import android.graphics.Bitmap
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brivotor.app.network.BrivotorApi
import com.brivotor.app.notifications.BrivotorAppVisibility
import com.brivotor.app.testing.AppDriver
import com.brivotor.app.testing.StubServer
import com.brivotor.app.viewmodel.AppViewModel
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The server settings: each tab's main action, as the owner does it, and deleting the server. */
@RunWith(RobolectricTestRunner::class)
class ServerSettingsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = AppDriver(rule)
    private val api by lazy { BrivotorApi(ApplicationProvider.getApplicationContext<Application>()) }
    private val owner by lazy { StubServer.createAccount(StubServer.uniqueName("sahip")) }
    private var serverId = 0
    /**
     * Set by openSettings; pickFile and onActivity need it, so they fail if called before
     * openSettings.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** The owner's server "Atölye" (a Loca server tagged ATL if loca; after `before` ran on it), its settings open in the app. */
    private fun openSettings(loca: Boolean = false, before: () -> Unit = {}) {
        // The tag is always sent; is_loca alone decides whether the server is a Loca server.
        val fields = JSONObject().put("name", "Atölye").put("is_loca", loca).put("loca_tag", "ATL")
        serverId = StubServer.post(owner, "servers/create.php", fields).getInt("server_id")
        // Runs after the server exists and before the launch, so seeding can use serverId and
        // server() and the app loads its result.
        before()
        api.saveToken(owner)
        scenario = app.launch()
        app.tap("Sunucu Ayarları")
        app.waitFor("Sunucu Ayarları Stüdyosu")
    }

    /**
     * first throws if the server is missing from the owner's list.
     */
    private fun server(): JSONObject = StubServer.get(owner, "servers/index.php").getJSONArray("servers").let { arr ->
        (0 until arr.length()).map { arr.getJSONObject(it) }.first { it.getInt("id") == serverId }
    }

    /**
     * Reads any per-server list endpoint with the owner's token and returns the array under `key`
     * as objects.
     */
    private fun list(endpoint: String, key: String): List<JSONObject> = StubServer.get(owner, "$endpoint?server_id=$serverId").getJSONArray(key).let { arr ->
        (0 until arr.length()).map { arr.getJSONObject(it) }
    }

    @Test
    fun theOverviewRenamesTheServer() {
        openSettings()
        app.type("Sunucu Adı", "Seramik Atölyesi")
        app.tap("Değişiklikleri Kaydet")
        // Waits for the stub to hold the new name, then for the name to show in the app.
        rule.waitUntil(10_000) { server().getString("name") == "Seramik Atölyesi" }
        app.waitFor("Seramik Atölyesi")
    }

    /** The Primaum card counts the real members: with two, the first level (50) still needs 48. */
    @Test
    fun thePrimaumCardShowsHowManyMembersTheNextLevelNeeds() {
        openSettings {
            val code = server().getString("invite_code")
            StubServer.post(StubServer.createAccount(StubServer.uniqueName("uye")), "servers/join.php", JSONObject().put("server_id", serverId).put("invite_code", code))
        }
        // Traced: the owner plus the one account that joined make two members, and the first level
        // needs 50, so 50 − 2 = 48 more.
        app.waitFor("Seviye 1 için 48 üye daha gerekiyor")
    }

    @Test
    fun aLocaServersOwnerPicksATagIcon() {
        openSettings(loca = true)
        // The tag icon is chosen by tapping its file name.
        app.tap("tac.png")
        app.tap("Değişiklikleri Kaydet")
        rule.waitUntil(10_000) { server().optString("loca_tag_icon") == "tac.png" }
    }

    @Test
    fun theRolesTabCreatesARole() {
        openSettings()
        app.tap("Roller")
        app.tap("Yeni Rol Oluştur")
        app.type("Rol Adı", "Usta")
        app.tap("Kaydet", exact = true)
        app.waitFor("Usta")
        val role = list("servers/custom_roles.php", "roles").first { it.getString("name") == "Usta" }
        // A new role made with only a name gets send_messages but not kick_members.
        assertTrue(role.getJSONObject("permissions").getBoolean("send_messages"))
        assertFalse(role.getJSONObject("permissions").getBoolean("kick_members"))
    }

    @Test
    fun anInviteMadeInTheInvitesTabLetsSomeoneJoin() {
        openSettings()
        app.tap("Davetler")
        app.tap("Yeni Davet")
        // The new invite shows with zero uses.
        app.waitFor("0 kullanım")
        val code = list("servers/invites.php", "invites").single().getString("code")
        assertTrue(code in app.screenTexts())
        val guest = StubServer.createAccount(StubServer.uniqueName("misafir"))
        // Looking the code up as an account outside the server resolves to this server.
        assertEquals(serverId, StubServer.get(guest, "servers/invite.php?code=$code").getJSONObject("server").getInt("id"))
        StubServer.post(guest, "servers/join.php", JSONObject().put("server_id", serverId).put("invite_code", code))
        // One join with the code raises its use count to 1.
        assertEquals(1, list("servers/invites.php", "invites").single().getInt("uses"))
    }

    @Test
    fun theMembersTabApprovesAJoinRequest() {
        val askerName = StubServer.uniqueName("aday")
        val asker = StubServer.createAccount(askerName)
        openSettings {
            // With require_approval on, the asker's join becomes a request awaiting the owner
            // instead of a membership.
            StubServer.post(owner, "servers/update.php", JSONObject().put("server_id", serverId).put("name", "Atölye").put("is_discoverable", true).put("require_approval", true))
            StubServer.post(asker, "servers/join.php", JSONObject().put("server_id", serverId))
        }
        // The index picks the second node with this label.
        app.tap("Üyeler", 2)
        app.waitFor(askerName)
        app.tap("Onayla", exact = true)
        app.waitFor("Onaylandı")
        // After approval, the asker appears among the server's members on the stub.
        assertTrue(list("servers/members.php", "members").any { it.getString("username") == askerName })
    }

    private fun pngFile() = File.createTempFile("resim", ".png").apply {
        // Writes a 16×16 bitmap to a temp file as PNG, used as the picked image.
        outputStream().use { Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** A channel notification's tap moves the open settings to another server: its tile shows its own initials, not the icon picked for the last one. */
    @Test
    fun anIconPickedForOneServerIsNotShownForTheNext() {
        var beta = 0
        openSettings { beta = StubServer.post(owner, "servers/create.php", JSONObject().put("name", "Beta Grubu")).getInt("server_id") }
        // The icon tile's initials, after the rail's tile and the header's avatar.
        app.tap("A", 3, exact = true)
        app.pickFile(scenario, pngFile())
        lateinit var vm: AppViewModel
        scenario.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        // Waits until the upload has set an icon URL for the first server, so the switch below
        // happens with an icon actually picked.
        app.waitWhileTimePasses { vm.state.value.servers.first { it.id == serverId }.iconUrl != null }
        // Sends the action a channel notification's tap would send, with channel 0, to move the
        // app to the second server.
        BrivotorAppVisibility.emit(BrivotorAppVisibility.ActionEvent.OpenServerChannel(beta, 0))
        app.waitFor("Beta Grubu")
        // The tile shows the second server's own initials, so the first server's icon did not
        // carry over.
        app.waitFor("BG")
    }

    @Test
    fun theEmojisTabUploadsAnEmoji() {
        val png = pngFile()
        openSettings()
        app.tap("Emojiler")
        app.type("emoji_adi", "parti")
        app.tap("Görsel Seç")
        app.pickFile(scenario, png)
        // The emoji shows under its name between colons once uploaded.
        app.waitFor(":parti:")
        assertEquals("parti", list("servers/emojis.php", "emojis").single().getString("name"))
    }

    @Test
    fun theAutoModTabSavesItsSwitches() {
        openSettings()
        app.tap("AutoMod")
        app.tap("Dış Bağlantıları Engelle")
        app.tap("AutoMod Ayarlarını Kaydet")
        // The stub's AutoMod settings report link blocking as on after the save.
        rule.waitUntil(10_000) { StubServer.get(owner, "servers/automod.php?server_id=$serverId").getJSONObject("automod").getBoolean("block_links") }
    }

    @Test
    fun theAuditLogShowsWhatWasDone() {
        // The role is created through the stub before the launch, so the audit log already holds
        // the entry.
        openSettings { StubServer.post(owner, "servers/custom_roles.php", JSONObject().put("server_id", serverId).put("name", "Çırak")) }
        app.tap("Denetim Kaydı")
        app.waitFor("role_create")
    }

    @Test
    fun theChannelsTabMovesAChannelToAnotherCategory() {
        openSettings()
        app.tap("Kanallar")
        app.tap("Kategoriye Taşı")
        app.tap("Ses Kanalları", 2, exact = true) // the first is the voice channel's row, the second the dialog's choice
        // Found by name on the stub and compared below with the channel's category_id.
        val voiceCategory = StubServer.get(owner, "servers/channels.php?server_id=$serverId").getJSONArray("categories").let { arr ->
            (0 until arr.length()).map { arr.getJSONObject(it) }.first { it.getString("name") == "Ses Kanalları" }.getInt("id")
        }
        // Waits until the channel "genel" reports the voice category as its own.
        rule.waitUntil(10_000) {
            StubServer.get(owner, "servers/channels.php?server_id=$serverId").getJSONArray("channels").let { arr ->
                (0 until arr.length()).map { arr.getJSONObject(it) }.first { it.getString("name") == "genel" }.optInt("category_id") == voiceCategory
            }
        }
    }

    @Test
    fun theOwnerDeletesTheServer() {
        openSettings()
        app.tap("Sunucuyu Kalıcı Olarak Sil")
        // The first node whose text is exactly "Sil" is taken as the confirm button.
        rule.onAllNodes(hasText("Sil"))[0].performClick()
        // The owner's server list is empty, so the server was deleted on the stub.
        rule.waitUntil(10_000) { StubServer.get(owner, "servers/index.php").getJSONArray("servers").length() == 0 }
        // Both the settings screen and the deleted server's name leave the screen.
        rule.waitUntil(10_000) { !app.isShowing("Sunucu Ayarları Stüdyosu") && !app.isShowing("Atölye") }
    }
}
